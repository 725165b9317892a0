/*
 * Holds one cell's position with its distance, angular coverage and ramp values.
 */
package dev.zenmevan.capture

data class CoverageRenderCell(
    val x: Float,
    val y: Float,
    val z: Float,
    val bestEffectiveDistanceMeters: Float,
    val angularCoverage: Float,
    val ramp: Float,
)
