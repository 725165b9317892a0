/*
 * Records one overlap evaluation: raw and displayed state, best edge and timings, with graph
 * component and image path null by default.
 */
package dev.zenmevan.capture

data class OverlapDiagnostic(
    val sequence: Long,
    val timestampNs: Long,
    val rawState: OverlapState,
    val displayedState: OverlapState,
    val bestEdge: OverlapEdge,
    val processingMs: Float,
    val graphComponent: Int? = null,
    val imagePath: String? = null,
    val queueLatencyMs: Float = 0f,
    val endToEndLatencyMs: Float = 0f,
)
