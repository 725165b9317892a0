package dev.zenmevan.capture

/** Immutable snapshot of the overlap state. */
data class OverlapSnapshot(
    val state: OverlapState,
    val message: String,
    val stale: Boolean = false,
    val diagnostic: OverlapDiagnostic? = null,
    val readiness: ContinuityReadiness = ContinuityReadiness(),
    val graphComponents: Map<String, Int> = emptyMap()
)
