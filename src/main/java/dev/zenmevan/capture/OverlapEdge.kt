/*
 * One edge to a nullable reference path: its class, inlier and coverage statistics defaulting to
 * zero, and an optional reason and unguarded class.
 */
package dev.zenmevan.capture

data class OverlapEdge(
    val referencePath: String?,
    val classification: OverlapEdgeClass,
    val inliers: Int = 0,
    val inlierRatio: Float = 0f,
    val occupiedCells: Int = 0,
    val horizontalSpan: Float = 0f,
    val verticalSpan: Float = 0f,
    val medianHamming: Float = 0f,
    val reason: String? = null,
    val unguardedClassification: OverlapEdgeClass? = null,
)
