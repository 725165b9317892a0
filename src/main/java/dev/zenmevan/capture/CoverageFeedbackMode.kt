/*
 * Builds coverage and overlap feedback for a capture session from a stream of frame observations
 * and accepted frames. onObservation follows tracking continuity, feeds the overlap tracker,
 * buffers depth for scale calibration and caches recent frames that carry an image path.
 * onAccepted looks up that cached frame by timestamp to get its depth and path, then adds it to
 * the coverage map or defers it until the scale is locked. lockScale sets the map pitch and
 * tracker scale from the median camera-to-sample distance and replays everything it buffered.
 * contribute publishes the latest snapshots, and reset restores the construction-time state.
 */
package dev.zenmevan.capture

import kotlin.math.sqrt

/** Coverage feedback mode; only the "coverage-visible" id exposes feedback surfaces. */
internal class CoverageFeedbackMode(
    override val id: String,
    private val profile: CaptureStrategyProfile,
) : CaptureFeedbackMode {

    override val requirements: Set<ObservationCapability> = setOf(
        ObservationCapability.POSE,
        ObservationCapability.KEYFRAMES,
        ObservationCapability.LUMA,
        ObservationCapability.RAW_DEPTH,
    )
    /**
     * Any id other than "coverage-visible" still builds coverage but gets no surfaces, and
     * contribute gives it only the overlap and coverage snapshots.
     */
    override val surfaces: Set<FeedbackSurface> =
        if (id == "coverage-visible") {
            setOf(FeedbackSurface.LIVE_GL, FeedbackSurface.HUD, FeedbackSurface.REVIEW)
        } else {
            emptySet()
        }
    override val cost: FeedbackCost = FeedbackCost.HIGH

    private val tracker = OverlapTracker()
    /**
     * A var so reset can replace it; the pitch is the override or 0.05 m until lockScale
     * reconfigures it.
     */
    private var map = CoverageMap(profile.coveragePitchOverrideMeters ?: 0.05f)
    /**
     * Keyed by timestamp in insertion order, so the first key is the oldest and is the one
     * evicted.
     */
    private val observations = linkedMapOf<Long, FrameObservation>()
    /**
     * Holds depth frames seen before the scale is locked; lockScale replays and clears it.
     */
    private val scaleDepth = mutableListOf<Pair<FrameObservation, CoverageDepthObservation>>()
    private val MINIMUM_SCALE_SAMPLES = 512
    // Accepted frames are kept while scale calibration is in progress and
    // replayed once the scale is locked.
    private data class DeferredAccepted(
        val path: String,
        val cameraToWorld: FloatArray,
        val depth: CoverageDepthObservation,
    )
    private val deferredAccepted = mutableListOf<DeferredAccepted>()
    /**
     * With a pitch override the scale counts as locked from the start, so depth goes straight to
     * the map and no calibration runs.
     */
    private var scaleLocked = profile.coveragePitchOverrideMeters != null
    private var latestOverlap: OverlapSnapshot = tracker.snapshot()
    private var latestCoverage: CoverageSnapshot = map.snapshot()
    private var currentPose: MapPose? = null
    private val trail = mutableListOf<MapPose>()
    private var lastTrackedPose: FloatArray? = null
    /**
     * Zero means the two-second calibration window has not started.
     */
    private var scaleStartedNs = 0L
    private var trackingLostAtNs = 0L
    private var trackingWasLost = false

    init {
        // SCENE keeps the tracker's default scale, SMALL_OBJECT uses 0.5 and other modes 1;
        // lockScale later replaces this with the measured median.
        if (profile.targetMode != CaptureTargetMode.SCENE) {
            tracker.setSceneScale(if (profile.targetMode == CaptureTargetMode.SMALL_OBJECT) 0.5f else 1f)
        }
    }

    override fun onObservation(observation: FrameObservation, frame: LocalCoordinateFrame) {
        if (observation.tracking) {
            // Only updated while tracking, so during a loss the last tracked pose stays visible.
            currentPose = frame.pose(observation)
        }
        if (!observation.tracking) {
            // Only the first untracked frame sets the loss time, so the duration covers the whole
            // loss.
            if (!trackingWasLost) {
                trackingLostAtNs = observation.timestampNs
            }
            trackingWasLost = true
        } else {
            // On the first tracked frame after a loss, compare against the last pose before it;
            // with no earlier tracked pose there is nothing to compare.
            lastTrackedPose?.let { previous ->
                if (trackingWasLost) {
                    val translation = PoseKeyframeSelector.translationMeters(previous, observation.cameraToWorld)
                    val rotation = PoseKeyframeSelector.rotationDegrees(previous, observation.cameraToWorld)
                    // A jump of 1.2 m or a 35° turn counts as a restart; 0.8 m with 20° does not,
                    // and the map is kept.
                    val restarted = translation > 1.0f || rotation > 30.0f
                    CaptureTelemetry.record("pose_discontinuity") {
                        put("restarted", restarted)
                        put("translation_m", translation)
                        put("rotation_deg", rotation)
                        put("tracking_lost_ms",
                            if (trackingLostAtNs == 0L) -1f else (observation.timestampNs - trackingLostAtNs) / 1_000_000f)
                        put("inventory_cells_lost", if (restarted) latestCoverage.inventoryCells else 0)
                        put("evidence_cells_lost", if (restarted) latestCoverage.evidenceCells else 0)
                    }
                    if (restarted) map.restartForPoseDiscontinuity()
                }
            }
            // Keeps its own copy of the matrix for the next continuity check.
            lastTrackedPose = observation.cameraToWorld.copyOf()
            trackingWasLost = false
            trackingLostAtNs = 0L
        }
        // The tracker only observes frames with estimator luma or lost tracking;
        // accepted frames are fed to it in onAccepted.
        if (observation.estimatorLuma != null || !observation.tracking) {
            latestOverlap = tracker.observe(observation)
        }
        observation.depth?.let { depth ->
            if (!scaleLocked) {
                // The calibration window opens at the first depth frame after construction or
                // reset.
                if (scaleStartedNs == 0L) {
                    scaleStartedNs = observation.timestampNs
                }
                scaleDepth += observation to depth
                // Once two seconds have passed, every depth frame retries lockScale; if too few
                // confident distances exist it returns and buffering continues.
                if (observation.timestampNs - scaleStartedNs >= 2_000_000_000L) lockScale()
            } else {
                map.observeGeometry(depth)
            }
        }
        // Only frames with an image path are cached, because onAccepted needs a path to add a
        // frame to the map.
        observation.imagePath?.let { observations[observation.timestampNs] = observation }
        // Keeps the four newest; an accepted frame older than that falls back to the accepted
        // observation itself.
        while (observations.size > 4) observations.remove(observations.keys.first())
        latestCoverage = map.snapshot()
        CaptureTelemetry.sample("coverage_map", 1_000_000_000L) {
            put("scale_locked", scaleLocked)
            put("scale_samples", scaleDepth.size)
            put("deferred_accepted", deferredAccepted.size)
            put("cached_observations", observations.size)
            put("pitch_m", latestCoverage.cellPitchMeters)
            put("scale_class", latestCoverage.scaleClass)
            put("inventory_cells", latestCoverage.inventoryCells)
            put("evidence_cells", latestCoverage.evidenceCells)
            put("render_cells", latestCoverage.renderCells.size)
            put("depth_source", latestCoverage.depthSource.name.lowercase())
            put("frozen", latestCoverage.frozenForPoseDiscontinuity)
            put("geometry_accepted_samples", latestCoverage.geometryAcceptedSamples)
            put("confidence_rejected_samples", latestCoverage.confidenceRejectedSamples)
            put("observation_has_depth", observation.depth != null)
            put("observation_has_luma", observation.estimatorLuma != null)
            put("observation_has_path", observation.imagePath != null)
        }
    }

    override fun onAccepted(observation: FrameObservation, frame: LocalCoordinateFrame) {
        trail += frame.pose(observation)
        // The trail keeps only the 300 most recent accepted poses.
        if (trail.size > 300) trail.removeAt(0)
        latestOverlap = tracker.accept(observation)
        // Removing the entry matches each cached frame at most once.
        val cached = observations.remove(observation.timestampNs) ?: observation
        val path = observation.imagePath ?: cached.imagePath
        CaptureTelemetry.record("coverage_accepted") {
            put("timestamp_ns", observation.timestampNs)
            put("path", path)
            put("matched_cached_observation", cached !== observation)
            put("has_depth", cached.depth != null)
            put("depth_samples", cached.depth?.samples?.size ?: -1)
            put("scale_locked", scaleLocked)
            put("deferred_accepted", deferredAccepted.size)
            put("evidence_cells_before", latestCoverage.evidenceCells)
        }
        // Without a path the frame is not added and the coverage snapshot is not refreshed.
        if (path == null) return
        val depth = cached.depth
        // Frames without depth never reach the map; before the lock they are copied into the
        // deferred list.
        if (depth != null) {
            if (scaleLocked) map.observeAccepted(path, cached.cameraToWorld, depth, true)
            else deferredAccepted += DeferredAccepted(path, cached.cameraToWorld.copyOf(), depth)
        }
        latestCoverage = map.snapshot()
    }

    override fun contribute(builder: FeedbackBuilder) {
        builder.overlap = latestOverlap
        builder.coverage = latestCoverage
        // Readiness, pose and trail are only published for the visible mode.
        if (id == "coverage-visible") {
            builder.coverageReadiness = latestCoverage.readiness()
            builder.currentPose = currentPose
            builder.trailPoses += trail
        }
    }

    override fun retainedPoints(): Int = latestCoverage.inventoryCells

    private fun lockScale() {
        // Measures the distance from the camera position, taken from the translation entries of
        // the 4x4 camera-to-world matrix, to each depth sample.
        val distances = scaleDepth.asSequence()
            .flatMap { (observation, depth) ->
                val x = observation.cameraToWorld[12]
                val y = observation.cameraToWorld[13]
                val z = observation.cameraToWorld[14]
                // At most 512 samples with confidence of at least 0.5 per frame; three frames with
                // 400 confident samples each give 1200 distances.
                depth.samples.asSequence().filter { it.confidence >= 0.5f }.take(512).map {
                    val dx = x - it.x
                    val dy = y - it.y
                    val dz = z - it.z
                    sqrt(dx * dx + dy * dy + dz * dz)
                }
            }
            .sorted()
            .toList()
        // Below 512 distances the scale stays unlocked and only a rate-limited waiting sample is
        // emitted.
        if (distances.size < MINIMUM_SCALE_SAMPLES) {
            CaptureTelemetry.sample("coverage_scale_lock_waiting", 1_000_000_000L) {
                put("scale_observations", scaleDepth.size)
                put("confident_distances", distances.size)
                put("required", MINIMUM_SCALE_SAMPLES)
                put("total_samples", scaleDepth.sumOf { it.second.samples.size })
                put("deferred_accepted", deferredAccepted.size)
            }
            return
        }
        // Takes the upper median: for 1200 sorted distances, index 600.
        val median = distances[distances.size / 2]
        map.configurePitch(median)
        scaleLocked = true
        tracker.setSceneScale(median)
        // The pitch is configured first so buffered geometry and then deferred accepted frames are
        // binned at the new scale.
        scaleDepth.forEach { (_, depth) -> map.observeGeometry(depth) }
        scaleDepth.clear()
        deferredAccepted.forEach { map.observeAccepted(it.path, it.cameraToWorld, it.depth, true) }
        CaptureTelemetry.record("coverage_scale_locked") {
            put("median_distance_m", median)
            put("distance_samples", distances.size)
            put("replayed_deferred_accepted", deferredAccepted.size)
            put("pitch_m", map.snapshot().cellPitchMeters)
        }
        // Cleared only after the telemetry has reported how many frames were replayed.
        deferredAccepted.clear()
    }

    /**
     * Mirrors construction, including the calibration window, the continuity state and the initial
     * tracker scale.
     */
    override fun reset() {
        tracker.reset()
        latestOverlap = tracker.snapshot()
        map = CoverageMap(profile.coveragePitchOverrideMeters ?: 0.05f)
        observations.clear(); scaleDepth.clear(); deferredAccepted.clear()
        scaleStartedNs = 0L
        scaleLocked = profile.coveragePitchOverrideMeters != null
        lastTrackedPose = null; trackingWasLost = false; trackingLostAtNs = 0L
        currentPose = null; trail.clear(); latestCoverage = map.snapshot()
        if (profile.targetMode != CaptureTargetMode.SCENE) {
            tracker.setSceneScale(if (profile.targetMode == CaptureTargetMode.SMALL_OBJECT) 0.5f else 1f)
        }
    }
}
