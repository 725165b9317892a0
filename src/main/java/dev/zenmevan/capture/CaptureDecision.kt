/*
 * Records whether the frame at a timestamp was accepted and why, with optional motion measures.
 */
package dev.zenmevan.capture

data class CaptureDecision(
    val timestampNs: Long,
    val accepted: Boolean,
    val reason: String,
    val elapsedNs: Long? = null,
    val translationMeters: Float? = null,
    val rotationDegrees: Float? = null,
)
