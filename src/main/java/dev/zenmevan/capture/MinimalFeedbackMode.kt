package dev.zenmevan.capture

/** Feedback mode that needs only pose and keyframes and reports through the HUD and haptics. */
internal class MinimalFeedbackMode : CaptureFeedbackMode {
    override val id = "minimal"
    /**
     * Omits POINT_CLOUD, RAW_DEPTH and LUMA, so ObservationProducer never requests heavyweight
     * acquisitions for this mode.
     */
    override val requirements: Set<ObservationCapability> = setOf(ObservationCapability.POSE, ObservationCapability.KEYFRAMES)
    override val surfaces: Set<FeedbackSurface> = setOf(FeedbackSurface.HUD, FeedbackSurface.HAPTIC)
    override val cost = FeedbackCost.LOW
}
