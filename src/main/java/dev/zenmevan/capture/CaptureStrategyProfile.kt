package dev.zenmevan.capture

/**
 * Immutable capture strategy condition, identified by its id and version.
 */
data class CaptureStrategyProfile(
    val id: String,
    val version: Int,
    val label: String,
    val automatic: Boolean,
    val minimumIntervalNs: Long = SELECTOR_INTERVAL_NS,
    val minimumTranslationMeters: Float = 0.15f,
    val minimumRotationDegrees: Float = 12f,
    val feedbackModeIds: List<String>,
    val formalExperiment: Boolean = true,
    /** Upper bound on the number of accepted frames. */
    val maximumAcceptedFrames: Int = 200,
    /** Identifier of the keyframe selector used by this profile. */
    val selectorId: String = "pose-keyframe-selector",
    /** Identifier of the readiness policy; defaults to no readiness policy. */
    val readinessId: String = "readiness-none",
    /** Measure per-region overlap. */
    val instrumentOverlap: Boolean = false,
    val instrumentCoverage: Boolean = false,
    /** Render the coverage-deficit mask on screen each frame. */
    val renderCoverageOverlay: Boolean = false,
    /** Estimate image quality (blur) for captured frames. */
    val estimateImageQuality: Boolean = false,
    /** Where coverage credit attaches. */
    val targetMode: CaptureTargetMode = CaptureTargetMode.SCENE,
    /** Coverage-pitch override in metres; null when not overridden. */
    val coveragePitchOverrideMeters: Float? = null,
    /** Fraction of the target region used for acceptance. */
    val targetRegionFraction: Float = 1f,
    /** Depth sampling budget per observation. */
    val depthSamplesPerObservation: Int = 20_000,
    /** Select keyframes on translation only. */
    val translationOnlySelection: Boolean = false,
) {
    /**
     * Derived from id and version only, so two profiles that differ in any other field share a key
     * even though data-class equality tells them apart; for example, id "baseline" with version 3
     * gives "baseline-v3". The value is rebuilt on every read rather than stored.
     */
    val key: String
        get() = "$id-v$version"
}
