package dev.zenmevan.capture

import kotlin.math.max
import kotlin.math.min

fun targetForegroundSamples(
    samples: List<CoverageDepthSample>,
    mode: CaptureTargetMode,
): List<CoverageDepthSample> {
    if (mode != CaptureTargetMode.SCENE && samples.isNotEmpty()) {
        val distances = samples.mapNotNull { it.cameraDistanceMeters }.sorted()
        if (distances.isNotEmpty()) {
            // The cutoff is the 20th-percentile distance. With 10 distances, index 2 (the third
            // nearest) is used.
            val index = (distances.size * 0.2f).toInt().coerceIn(0, distances.lastIndex)
            val margin = if (mode == CaptureTargetMode.SMALL_OBJECT) 0.35f else 1.25f
            // A sample with no distance counts as Float.MAX_VALUE, so it is always dropped here.
            return samples.filter {
                (it.cameraDistanceMeters ?: Float.MAX_VALUE) <= distances[index] + margin
            }
        }
    }
    return samples
}

/**
 * The 0.001 floor keeps a zero distance from dividing by zero.
 */
fun coverageSpritePixels(
    pitch: Float,
    focalPixels: Float,
    bestDistance: Float,
    currentDistance: Float,
    overlap: Float = 1.3f,
): Float =
    min(
        pitch * focalPixels / max(bestDistance, 0.001f),
        overlap * pitch * focalPixels / max(currentDistance, 0.001f),
    )

/**
 * For example, pitch 0.05 and depth 2 give 0.1 + 0.03 = 0.13.
 */
fun coverageOcclusionTolerance(liveDepth: Float, pitch: Float): Float =
    2f * pitch + 0.015f * liveDepth

fun coverageOccluded(
    pointDistance: Float,
    liveDepth: Float,
    pitch: Float,
    confidence: Float,
): Boolean = confidence < 0.5f || liveDepth <= 0f ||
    pointDistance > liveDepth + coverageOcclusionTolerance(liveDepth, pitch)
