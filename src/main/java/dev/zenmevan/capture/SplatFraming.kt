/*
 * Picks a starting orbit view for a splat cloud given as flat xyz arrays. frameSplatScene scans
 * the positions once, building a bounding box and a centre averaged with weights that shrink for
 * larger splats. It returns a SplatFraming with that centre, half the box diagonal as the radius,
 * a fixed distance, a 135° azimuth and a 30° elevation. Input that is empty or has no finite point
 * falls back to the origin with radius 1.
 */
package dev.zenmevan.capture

import kotlin.math.sin
import kotlin.math.sqrt

private const val INITIAL_ORBIT_ZOOM = 1f

const val SPLAT_VIEW_FOV_DEGREES = 75.0

private const val ANDROID_INITIAL_ELEVATION_DEGREES = 30f

internal fun frameSplatScene(positions: FloatArray, scales: FloatArray? = null): SplatFraming {
    if (positions.size < 3) {
        return SplatFraming(
            centerX = 0f,
            centerY = 0f,
            centerZ = 0f,
            radius = 1f,
            distance = initialCameraDistance(),
            azimuth = radians(135f),
            elevation = radians(ANDROID_INITIAL_ELEVATION_DEGREES),
            worldUpY = 1f,
        )
    }

    var minX = Float.MAX_VALUE
    var minY = Float.MAX_VALUE
    var minZ = Float.MAX_VALUE
    var maxX = -Float.MAX_VALUE
    var maxY = -Float.MAX_VALUE
    var maxZ = -Float.MAX_VALUE

    var weightedX = 0.0
    var weightedY = 0.0
    var weightedZ = 0.0
    var totalWeight = 0.0

    // Steps one xyz triple at a time and skips a trailing partial triple. A triple with any NaN or
    // infinite coordinate adds to neither the box nor the centre.
    for (i in 0 until positions.size - 2 step 3) {
        val x = positions[i]
        val y = positions[i + 1]
        val z = positions[i + 2]
        if (!x.isFinite() || !y.isFinite() || !z.isFinite()) continue

        if (x < minX) minX = x
        if (y < minY) minY = y
        if (z < minZ) minZ = z
        if (x > maxX) maxX = x
        if (y > maxY) maxY = y
        if (z > maxZ) maxZ = z

        // Scales use the same three-per-splat layout. The largest axis s sets the weight 1/(1+s),
        // so s=0 weighs 1 and s=3 weighs 0.25, which pulls the centre toward small splats.
        // Missing, negative or non-finite scales count as 0.
        val splatScale = if (scales != null && i + 2 < scales.size) {
            val sx = scales[i]
            val sy = scales[i + 1]
            val sz = scales[i + 2]
            maxOf(sx, sy, sz).takeIf { it.isFinite() && it >= 0f } ?: 0f
        } else {
            0f
        }
        val weight = 1.0 / (1.0 + splatScale.toDouble())
        weightedX += x * weight
        weightedY += y * weight
        weightedZ += z * weight
        totalWeight += weight
    }

    // No finite position was found
    if (minX == Float.MAX_VALUE) return frameSplatScene(FloatArray(0))

    val centerX = if (totalWeight > 0.0) (weightedX / totalWeight).toFloat() else (minX + maxX) * 0.5f
    val centerY = if (totalWeight > 0.0) (weightedY / totalWeight).toFloat() else (minY + maxY) * 0.5f
    val centerZ = if (totalWeight > 0.0) (weightedZ / totalWeight).toFloat() else (minZ + maxZ) * 0.5f
    // Half the box diagonal: a 2×2×1 box gives sqrt(9)/2 = 1.5. A single finite point gives 0,
    // which is replaced by 1 below.
    val radius = sqrt(
        (maxX - minX).let { it * it } +
            (maxY - minY).let { it * it } +
            (maxZ - minZ).let { it * it },
    ) * 0.5f

    val framedRadius = if (radius > 0f) radius else 1f

    return SplatFraming(
        centerX = centerX,
        centerY = centerY,
        centerZ = centerZ,
        radius = framedRadius,
        distance = initialCameraDistance(),
        azimuth = radians(135f),
        elevation = radians(ANDROID_INITIAL_ELEVATION_DEGREES),
        worldUpY = 1f,
    )
}

/**
 * Depends only on the field of view, not on the radius: 1/sin(37.5°) ≈ 1.64, the distance at which
 * a unit sphere touches the edges of a 75° view.
 */
private fun initialCameraDistance(): Float {
    val halfVerticalFovRadians = Math.toRadians(SPLAT_VIEW_FOV_DEGREES / 2.0)
    val framingRadius = 1.0 / sin(halfVerticalFovRadians)
    return (framingRadius / INITIAL_ORBIT_ZOOM).toFloat()
}

private fun radians(degrees: Float): Float = degrees * 0.017453292f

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
