/*
 * Holds the pose of the newest observation and a trail of poses from accepted frames, then hands
 * both to the builder for the mini-map.
 */
package dev.zenmevan.capture

internal class CameraTrailFeedbackMode : CaptureFeedbackMode {
    override val id = "camera-trail"
    override val requirements = setOf(ObservationCapability.POSE, ObservationCapability.KEYFRAMES)
    override val surfaces = setOf(FeedbackSurface.MINI_MAP)
    override val cost = FeedbackCost.LOW
    private var current: MapPose? = null
    private val accepted = mutableListOf<MapPose>()

    override fun onObservation(observation: FrameObservation, frame: LocalCoordinateFrame) {
        current = frame.pose(observation)
    }

    override fun onAccepted(observation: FrameObservation, frame: LocalCoordinateFrame) {
        accepted += frame.pose(observation)
        // Caps the trail at 300 poses; the 301st accepted frame drops the oldest one.
        if (accepted.size > 300) accepted.removeAt(0)
    }

    override fun contribute(builder: FeedbackBuilder) {
        builder.currentPose = current
        // Appends to the builder's trail list rather than replacing it.
        builder.trailPoses += accepted
    }

    override fun reset() {
        current = null
        accepted.clear()
    }
}
