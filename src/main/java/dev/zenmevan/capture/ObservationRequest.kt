package dev.zenmevan.capture

/** Explicit per-frame acquisition order emitted by the cadence producer. */
data class ObservationRequest(
    val acquirePointCloud: Boolean,
    val acquireLuma: Boolean = false,
    val acquireDepth: Boolean = false,
)
