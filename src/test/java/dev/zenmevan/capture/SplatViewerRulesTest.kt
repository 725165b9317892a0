package dev.zenmevan.capture

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SplatViewerRulesTest {

    @Test
    fun framingCentersOnScaleWeightedPointsAndFallsBack() {
        // Two finite corners of a 2×2×1 box; the NaN point is dropped.
        val even = frameSplatScene(floatArrayOf(-1f, -1f, -0.5f, 1f, 1f, 0.5f, Float.NaN, 0f, 0f))
        assertEquals(0f, even.centerX, 1e-6f)
        assertEquals(1.5f, even.radius, 1e-6f)
        // 1 / sin(37.5°): a unit sphere fills the 75° field of view.
        assertEquals(1.6427f, even.distance, 1e-3f)

        // A splat of scale 3 weighs 1/4 of a point splat: (-1·1 + 1·0.25) / 1.25 = -0.6.
        val weighted = frameSplatScene(floatArrayOf(-1f, 0f, 0f, 1f, 0f, 0f), floatArrayOf(0f, 0f, 0f, 3f, 1f, 1f))
        assertEquals(-0.6f, weighted.centerX, 1e-6f)

        // Nothing finite, or one point only: radius 1.
        val empty = frameSplatScene(floatArrayOf(Float.NaN, 0f, 0f))
        assertEquals(1f, empty.radius, 0f)
        assertEquals(0f, empty.centerX, 0f)
        assertEquals(1f, frameSplatScene(floatArrayOf(2f, 3f, 4f)).radius, 0f)
        assertEquals(3f, frameSplatScene(floatArrayOf(2f, 3f, 4f)).centerY, 0f)
    }

    /** Observes and ticks one frame time per frame, as the viewer does; returns the frame that changed the rung. */
    private fun AdaptiveQuality.framesUntilStep(frameMs: Float, limit: Int = 200): Int {
        for (frame in 1..limit) {
            observe(frameMs)
            if (tick()) return frame
        }
        return -1
    }

    @Test
    fun adaptiveQualityStepsOneRungAfterFullWindows() {
        assertEquals(AdaptiveQuality.INITIAL_LOW, AdaptiveQuality.initialIndex(3L shl 30))
        assertEquals(AdaptiveQuality.INITIAL_MID, AdaptiveQuality.initialIndex(5L shl 30))
        assertEquals(AdaptiveQuality.INITIAL_HIGH, AdaptiveQuality.initialIndex(8L shl 30))

        var thermal = AdaptiveQuality.THERMAL_NONE
        val quality = AdaptiveQuality(AdaptiveQuality.INITIAL_MID) { thermal }
        assertEquals(1f, quality.renderScale, 0f)
        assertEquals(2, quality.msaa)

        // Slow frames: 30 samples fill the window, 30 more ticks decide; one rung down.
        assertEquals(59, quality.framesUntilStep(40f))
        assertEquals(1, quality.msaa)
        assertEquals(1f, quality.renderScale, 0f)
        assertEquals(59, quality.framesUntilStep(40f))
        assertEquals(0.95f, quality.renderScale, 0f)

        // Fast frames recover one rung; frames between the thresholds hold.
        assertEquals(59, quality.framesUntilStep(10f))
        assertEquals(1f, quality.renderScale, 0f)
        assertEquals(-1, quality.framesUntilStep(24f))

        // Severe thermal steps down even with fast frames, and is reported.
        thermal = AdaptiveQuality.THERMAL_SEVERE
        assertTrue(quality.framesUntilStep(10f) > 0)
        assertEquals(0.95f, quality.renderScale, 0f)
        assertEquals(AdaptiveQuality.THERMAL_SEVERE, quality.thermal)

        // The top rung does not step further up.
        val top = AdaptiveQuality(AdaptiveQuality.INITIAL_HIGH)
        assertEquals(-1, top.framesUntilStep(5f))
        assertEquals(4, top.msaa)
    }
}
