/*
 * Groups pose, point, performance, degradation, coverage and image-quality feedback for a set of
 * modes into one immutable value.
 */
package dev.zenmevan.capture

/**
 * Only modeIds is required; every other field defaults to null or empty, and the generated equals
 * and copy cover all fields.
 */
data class FeedbackSnapshot(
    val modeIds: List<String>,
    val currentPose: MapPose? = null,
    val trailPoses: List<MapPose> = emptyList(),
    val fovPoses: List<MapPose> = emptyList(),
    val points: List<ScreenPoint> = emptyList(),
    val degradedModes: List<String> = emptyList(),
    val stalePointCloudMs: Long? = null,
    val performance: Map<String, FeedbackPerformance> = emptyMap(),
    val degradationRecords: List<FeedbackDegradation> = emptyList(),
    val overlap: OverlapSnapshot? = null,
    val coverage: CoverageSnapshot? = null,
    val coverageReadiness: CoverageReadiness? = null,
    val imageQuality: ImageQualitySnapshot? = null,
)
