/*
 * Feedback mode that remembers the map pose of each accepted frame and hands those poses to the
 * feedback builder's fovPoses.
 */
package dev.zenmevan.capture

internal class CapturedFovFeedbackMode : CaptureFeedbackMode {
    override val id = "captured-fov"
    override val requirements = setOf(ObservationCapability.POSE, ObservationCapability.KEYFRAMES)
    override val cost = FeedbackCost.LOW
    override val surfaces = setOf(FeedbackSurface.MINI_MAP)
    private val accepted = mutableListOf<MapPose>()

    override fun onAccepted(observation: FrameObservation, frame: LocalCoordinateFrame) {
        accepted += frame.pose(observation)
        // Caps history at the 300 most recent poses by dropping the oldest.
        if (accepted.size > 300) accepted.removeAt(0)
    }

    override fun contribute(builder: FeedbackBuilder) {
        builder.fovPoses += accepted
    }

    override fun reset() {
        accepted.clear()
    }
}
