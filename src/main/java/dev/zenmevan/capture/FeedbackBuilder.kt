/*
 * A mutable collector that feedback modes fill in contribute, as the point-cloud mode does with
 * points and staleness.
 */
package dev.zenmevan.capture

class FeedbackBuilder {
    val trailPoses: MutableList<MapPose> = ArrayList()
    var currentPose: MapPose? = null
    val fovPoses: MutableList<MapPose> = ArrayList()
    val points: MutableList<ScreenPoint> = ArrayList()
    var coverage: CoverageSnapshot? = null
    var coverageReadiness: CoverageReadiness? = null
    var imageQuality: ImageQualitySnapshot? = null
    var overlap: OverlapSnapshot? = null
    var stalePointCloudMs: Long? = null
}
