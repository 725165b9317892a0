package dev.zenmevan.capture

/** A point in the capture's world space with its confidence. */
data class WorldPoint(val x: Float, val y: Float, val z: Float, val confidence: Float)
