/*
 * Feeds observations into an OverlapTracker and republishes its latest snapshot: estimator frames
 * and accepted frames each replace the cached result, which contribute copies onto the feedback
 * builder.
 */
package dev.zenmevan.capture

class OverlapFeedbackMode(
    override val id: String,
) : CaptureFeedbackMode {
    override val requirements = setOf(
        ObservationCapability.POSE,
        ObservationCapability.KEYFRAMES,
        ObservationCapability.LUMA,
    )
    override val surfaces =
        if (id == "overlap-status") setOf(FeedbackSurface.HUD, FeedbackSurface.HAPTIC) else emptySet()
    override val cost = FeedbackCost.MEDIUM

    private val tracker = OverlapTracker()
    /**
     * Seeded from the tracker so contribute has a result before any frame arrives.
     */
    private var latest = tracker.snapshot()

    override fun onObservation(observation: FrameObservation, frame: LocalCoordinateFrame) {
        // Frames carrying neither luma nor JPEG estimator imagery are skipped, leaving the
        // previous snapshot shown.
        if (observation.estimatorLuma != null || observation.estimatorJpeg != null) {
            latest = tracker.observe(observation)
        }
    }

    override fun onAccepted(observation: FrameObservation, frame: LocalCoordinateFrame) {
        latest = tracker.accept(observation)
    }

    override fun contribute(builder: FeedbackBuilder) {
        builder.overlap = latest
    }

    override fun retainedPoints(): Int = tracker.retainedNodes()
    override fun reset() = tracker.reset()
}
