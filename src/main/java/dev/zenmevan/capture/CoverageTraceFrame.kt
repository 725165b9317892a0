/*
 * One recorded frame: its image path, cameraToWorld array, depth, and acceptance and
 * root-connection flags.
 */
package dev.zenmevan.capture

data class CoverageTraceFrame(
    val imagePath: String,
    val cameraToWorld: FloatArray,
    val depth: CoverageDepthObservation,
    val accepted: Boolean,
    val rootConnected: Boolean,
)
