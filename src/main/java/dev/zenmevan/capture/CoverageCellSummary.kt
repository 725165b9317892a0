/*
 * Summary of one integer x, y, z cell; both distances are nullable,
 * closestInspectionDistanceMeters defaulting to null.
 */
package dev.zenmevan.capture

data class CoverageCellSummary(
    val x: Int,
    val y: Int,
    val z: Int,
    val geometryConfidence: Int,
    val directionBins: Int,
    val bestEffectiveDistanceMeters: Float?,
    val closestInspectionDistanceMeters: Float? = null,
    val observationCount: Int,
)
