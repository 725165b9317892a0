package dev.zenmevan.capture

/** One self-contained source of capture guidance. Implementations must be cheap on the capture frame path. */
interface CaptureFeedbackMode {
    val id: String
    val version: Int get() = 1
    val requirements: Set<ObservationCapability>
    val surfaces: Set<FeedbackSurface>
    val cost: FeedbackCost

    /**
     * Every hook defaults to a no-op, so a mode overrides only what it uses.
     */
    fun onObservation(observation: FrameObservation, frame: LocalCoordinateFrame) {}
    fun onAccepted(observation: FrameObservation, frame: LocalCoordinateFrame) {}
    fun contribute(builder: FeedbackBuilder) {}
    fun reset() {}
    fun retainedPoints(): Int = 0
}
