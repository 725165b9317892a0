/*
 * Timestamped pose matrix with a flag marking whether it is valid.
 */
package dev.zenmevan.capture

data class PoseSample(
    val timestampNs: Long,
    val matrix: FloatArray,
    val valid: Boolean
)
