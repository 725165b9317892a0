package dev.zenmevan.capture

/**
 * radius is half the bounding-box diagonal. distance does not depend on radius.
 */
internal data class SplatFraming(
    val centerX: Float,
    val centerY: Float,
    val centerZ: Float,
    val radius: Float,
    val distance: Float,
    val azimuth: Float,
    val elevation: Float,
    val worldUpY: Float,
)
