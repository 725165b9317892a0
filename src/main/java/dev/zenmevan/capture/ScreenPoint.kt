/*
 * Screen-space point with an attached confidence value.
 */
package dev.zenmevan.capture

data class ScreenPoint(
    val x: Float,
    val y: Float,
    val confidence: Float
)
