/*
 * Defines the fixed catalog of capture strategies and resolves a key string to one profile. The
 * key constants give callers names for the keys, profiles lists every entry in order, and byKey
 * indexes that list once, when the object is first used. require returns the matching profile or
 * throws IllegalArgumentException naming the key. For a null or unmatched key, find does not
 * throw; it returns the profile stored under MANUAL, fetched through require. Entries differ
 * mainly in their feedback mode ids, pacing thresholds and the instrumentation flags they turn on.
 */
package dev.zenmevan.capture

/** Strategy catalog. Profiles are looked up by their versioned key. */
object CaptureStrategyRegistry {
    /**
     * Only the manual entry sets automatic to false. find resolves this key for every null or
     * unmatched input, so if no profile's key equals it, find throws through require instead of
     * falling back.
     */
    const val MANUAL = "manual-minimal-v1"
    /**
     * The auto-pose-minimal entry is automatic with only the minimal feedback mode, and it leaves
     * every pacing threshold at the CaptureStrategyProfile defaults.
     */
    const val AUTO_MINIMAL = "auto-pose-minimal-v1"
    /**
     * The FOV, point-cloud and combined entries keep the minimal entry's defaults and differ only
     * in feedbackModeIds; the combined list is the union of the other two.
     */
    const val AUTO_FOV = "auto-pose-fov-v1"
    const val AUTO_POINT_CLOUD = "auto-pose-point-cloud-v1"
    const val AUTO_COMBINED = "auto-pose-fov-point-cloud-v1"
    /**
     * The dense-scene entry is the first to set pacing explicitly, with a cap of 300 accepted
     * frames, and every automatic entry after it repeats the same interval, rotation and cap.
     */
    const val AUTO_SCENE_DENSE = "auto-scene-dense-v1"
    /**
     * Both overlap entries add instrumentOverlap on top of the dense-scene pacing; the silent one
     * shows overlap-observe feedback and the guided one shows overlap-status.
     */
    const val AUTO_OVERLAP_OBSERVE = "auto-dense-overlap-observe-v1"
    const val AUTO_OVERLAP_VISIBLE = "auto-dense-overlap-visible-v1"
    /**
     * The coverage entries keep instrumentOverlap on and add instrumentCoverage, with
     * coverage-observe or coverage-visible as the second feedback mode.
     */
    const val AUTO_COVERAGE_OBSERVE = "auto-coverage-observe-v1"
    const val AUTO_COVERAGE_VISIBLE = "auto-coverage-visible-v1"
    /**
     * Builds on the coverage-visible entry by adding estimateImageQuality and an image-quality
     * feedback mode.
     */
    const val AUTO_COVERAGE_QUALITY = "auto-coverage-quality-v1"
    /**
     * The Object entry keeps the coverage-quality flags but uses coverage-advisory readiness,
     * CaptureTargetMode.OBJECT, a targetRegionFraction of 0.7 and 12,000 depth samples per
     * observation.
     */
    const val AUTO_OBJECT_COVERAGE = "auto-object-coverage-v1"
    /**
     * Small object mirrors Object with CaptureTargetMode.SMALL_OBJECT, a smaller
     * targetRegionFraction of 0.55 and more depth samples, 20,000.
     */
    const val AUTO_SMALL_OBJECT_COVERAGE = "auto-small-object-coverage-v1"

    /**
     * Omitted arguments take the CaptureStrategyProfile defaults. Worked values: 350_000_000L ns
     * is 0.35 s; minimumTranslationMeters 0.08 is 8 cm for scene entries, 0.06 is 6 cm for Object
     * and 0.025 is 2.5 cm for Small object; coveragePitchOverrideMeters 0.02 is 2 cm and 0.005 is 5
     * mm. The silent -observe entries set readinessId to readiness-none with the observe
     * flags on. Their -visible counterparts name continuity-readiness or coverage-readiness, and
     * the coverage ones also turn on renderCoverageOverlay.
     */
    val profiles: List<CaptureStrategyProfile> = listOf(
        CaptureStrategyProfile(
            id = "manual-minimal",
            version = 1,
            label = "Manual",
            automatic = false,
            feedbackModeIds = listOf("minimal")
        ),
        CaptureStrategyProfile(
            id = "auto-pose-minimal",
            version = 1,
            label = "Auto · Minimal",
            automatic = true,
            feedbackModeIds = listOf("minimal")
        ),
        CaptureStrategyProfile(
            id = "auto-pose-fov",
            version = 1,
            label = "Auto · FOV map",
            automatic = true,
            feedbackModeIds = listOf("minimal", "camera-trail", "captured-fov")
        ),
        CaptureStrategyProfile(
            id = "auto-pose-point-cloud",
            version = 1,
            label = "Auto · Point cloud",
            automatic = true,
            feedbackModeIds = listOf("minimal", "dynamic-point-cloud")
        ),
        CaptureStrategyProfile(
            id = "auto-pose-fov-point-cloud",
            version = 1,
            label = "Auto · Combined (diagnostic)",
            automatic = true,
            feedbackModeIds = listOf(
                "minimal",
                "dynamic-point-cloud",
                "camera-trail",
                "captured-fov"
            )
        ),
        CaptureStrategyProfile(
            id = "auto-scene-dense",
            version = 1,
            label = "Auto · Dense scene",
            automatic = true,
            minimumIntervalNs = 350_000_000L,
            minimumTranslationMeters = 0.08f,
            minimumRotationDegrees = 6f,
            feedbackModeIds = listOf("minimal", "camera-trail", "captured-fov"),
            maximumAcceptedFrames = 300
        ),
        CaptureStrategyProfile(
            id = "auto-dense-overlap-observe",
            version = 1,
            label = "Auto · Overlap diagnostics (silent)",
            automatic = true,
            minimumIntervalNs = 350_000_000L,
            minimumTranslationMeters = 0.08f,
            minimumRotationDegrees = 6f,
            feedbackModeIds = listOf("minimal", "overlap-observe"),
            maximumAcceptedFrames = 300,
            readinessId = "readiness-none",
            instrumentOverlap = true
        ),
        CaptureStrategyProfile(
            id = "auto-dense-overlap-visible",
            version = 1,
            label = "Auto · Guided overlap",
            automatic = true,
            minimumIntervalNs = 350_000_000L,
            minimumTranslationMeters = 0.08f,
            minimumRotationDegrees = 6f,
            feedbackModeIds = listOf("minimal", "overlap-status"),
            maximumAcceptedFrames = 300,
            readinessId = "continuity-readiness",
            instrumentOverlap = true
        ),
        CaptureStrategyProfile(
            id = "auto-coverage-observe",
            version = 1,
            label = "Auto · Coverage diagnostics (silent)",
            automatic = true,
            minimumIntervalNs = 350_000_000L,
            minimumTranslationMeters = 0.08f,
            minimumRotationDegrees = 6f,
            feedbackModeIds = listOf("minimal", "coverage-observe"),
            maximumAcceptedFrames = 300,
            readinessId = "readiness-none",
            instrumentOverlap = true,
            instrumentCoverage = true
        ),
        CaptureStrategyProfile(
            id = "auto-coverage-visible",
            version = 1,
            label = "Auto · Spatial coverage",
            automatic = true,
            minimumIntervalNs = 350_000_000L,
            minimumTranslationMeters = 0.08f,
            minimumRotationDegrees = 6f,
            feedbackModeIds = listOf("minimal", "coverage-visible"),
            maximumAcceptedFrames = 300,
            readinessId = "coverage-readiness",
            instrumentOverlap = true,
            instrumentCoverage = true,
            renderCoverageOverlay = true
        ),
        CaptureStrategyProfile(
            id = "auto-coverage-quality",
            version = 1,
            label = "Auto · Coverage + quality",
            automatic = true,
            minimumIntervalNs = 350_000_000L,
            minimumTranslationMeters = 0.08f,
            minimumRotationDegrees = 6f,
            feedbackModeIds = listOf(
                "minimal",
                "coverage-visible",
                "image-quality"
            ),
            maximumAcceptedFrames = 300,
            readinessId = "coverage-readiness",
            instrumentOverlap = true,
            instrumentCoverage = true,
            renderCoverageOverlay = true,
            estimateImageQuality = true
        ),
        CaptureStrategyProfile(
            id = "auto-object-coverage",
            version = 1,
            label = "Object",
            automatic = true,
            minimumIntervalNs = 350_000_000L,
            minimumTranslationMeters = 0.06f,
            minimumRotationDegrees = 6f,
            feedbackModeIds = listOf(
                "minimal",
                "coverage-visible",
                "image-quality"
            ),
            maximumAcceptedFrames = 300,
            readinessId = "coverage-advisory",
            instrumentOverlap = true,
            instrumentCoverage = true,
            renderCoverageOverlay = true,
            estimateImageQuality = true,
            targetMode = CaptureTargetMode.OBJECT,
            coveragePitchOverrideMeters = 0.02f,
            targetRegionFraction = 0.7f,
            depthSamplesPerObservation = 12_000
        ),
        CaptureStrategyProfile(
            id = "auto-small-object-coverage",
            version = 1,
            label = "Small object",
            automatic = true,
            minimumIntervalNs = 350_000_000L,
            minimumTranslationMeters = 0.025f,
            minimumRotationDegrees = 6f,
            feedbackModeIds = listOf(
                "minimal",
                "coverage-visible",
                "image-quality"
            ),
            maximumAcceptedFrames = 300,
            readinessId = "coverage-advisory",
            instrumentOverlap = true,
            instrumentCoverage = true,
            renderCoverageOverlay = true,
            estimateImageQuality = true,
            targetMode = CaptureTargetMode.SMALL_OBJECT,
            coveragePitchOverrideMeters = 0.005f,
            targetRegionFraction = 0.55f,
            depthSamplesPerObservation = 20_000
        )
    )

    /**
     * Built from profiles at object initialization, so it must stay declared after the list;
     * reordering would run associateBy over a list that is still null. If two profiles share a
     * key, associateBy keeps the later one and the earlier one becomes unreachable.
     */
    private val byKey = profiles.associateBy { it.key }

    /**
     * Lookup is an exact, case-sensitive string match against each profile's key; use this where
     * an unknown key should fail loudly.
     */
    fun require(key: String): CaptureStrategyProfile = byKey[key]
        ?: throw IllegalArgumentException("Unknown capture strategy: $key")

    /** Unknown or missing keys fall back to the manual profile. */
    fun find(key: String?): CaptureStrategyProfile = key?.let(byKey::get) ?: require(MANUAL)
}
