/*
 * Keeps the latest image-quality snapshot for the HUD. Each observation goes through a stateful
 * estimator, the result is stored and sampled to telemetry, and contribute passes the stored
 * snapshot to the feedback builder. reset clears both the estimator and the snapshot, so a
 * contribute that follows reset reports an unavailable snapshot with no cue.
 */
package dev.zenmevan.capture

class ImageQualityFeedbackMode : CaptureFeedbackMode {
    override val id = "image-quality"
    override val requirements = setOf(ObservationCapability.POSE, ObservationCapability.LUMA)
    override val surfaces = setOf(FeedbackSurface.HUD)
    override val cost = FeedbackCost.LOW

    /**
     * Keeps state across observations, and only reset clears it.
     */
    private val estimator = ImageQualityEstimator()
    private var latest = ImageQualitySnapshot(false, null)

    override fun onObservation(observation: FrameObservation, frame: LocalCoordinateFrame) {
        // A failing estimator falls back to an unavailable snapshot instead of propagating.
        latest = runCatching { estimator.observe(observation) }.getOrElse { ImageQualitySnapshot(false, null) }
        // The telemetry sample records the same metrics as the snapshot's JSON, but without its id
        // and version keys.
        CaptureTelemetry.sample("image_quality", 1_000_000_000L) { put("available", latest.available)
            put("modifier", latest.modifier)
            // The cue key is left out, not written as null, when the snapshot has no cue.
            latest.cue?.let { put("cue", it.name.lowercase()) }
            put("angular_velocity_deg_s", latest.angularVelocityDegreesPerSecond)
            put("clipped_dark_fraction", latest.clippedDarkFraction)
            put("clipped_bright_fraction", latest.clippedBrightFraction)
            put("sharpness", latest.sharpness)
            put("scene_detail", latest.sceneDetail)
            put("observation_count", latest.observationCount)
            put("affected_count", latest.affectedCount)
            put("mean_modifier", latest.meanModifier)
        }
    }

    override fun reset() {
        estimator.reset()
        latest = ImageQualitySnapshot(false, null)
    }

    override fun contribute(builder: FeedbackBuilder) {
        builder.imageQuality = latest
    }
}
