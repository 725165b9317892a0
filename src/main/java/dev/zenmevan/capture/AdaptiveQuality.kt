package dev.zenmevan.capture

import kotlin.collections.ArrayDeque

/**
 * Capture-side adaptive quality: watches a rolling window of frame times and
 * thermal status and walks a render-quality ladder (see LADDER) up/down.
 *
 * Re-evaluates every ~30 composited frames and moves at most one rung per
 * decision. The starting rung derives from device RAM (see initialIndex).
 *
 * Pure Kotlin — no Android deps beyond the thermal callback passed in.
 */
class AdaptiveQuality(
    startIndex: Int = INITIAL_MID,
    private val thermalStatus: () -> Int = { THERMAL_NONE },
) {
    companion object {
        const val THERMAL_NONE = 0
        const val THERMAL_LIGHT = 1
        const val THERMAL_SEVERE = 3

        /**
         * Rungs: 4 is scale 0.70 with 1 sample, 11 is scale 1.00 with MSAA 2, 12 is scale 1.00
         * with MSAA 4.
         */
        const val INITIAL_LOW = 4 // <4 GiB
        const val INITIAL_MID = 11 // 4-6 GiB
        const val INITIAL_HIGH = 12 // >6 GiB

        fun initialIndex(totalBytes: Long): Int = when {
            totalBytes >= 6L * 1024 * 1024 * 1024 -> INITIAL_HIGH
            totalBytes >= 4L * 1024 * 1024 * 1024 -> INITIAL_MID
            else -> INITIAL_LOW
        }

        // (renderScale, msaaSamples) ladder.
        private val LADDER: List<Pair<Float, Int>> = listOf(
            0.50f to 1, 0.55f to 1, 0.60f to 1, 0.65f to 1, 0.70f to 1,
            0.75f to 1, 0.80f to 1, 0.85f to 1, 0.90f to 1, 0.95f to 1,
            1.00f to 1, 1.00f to 2, 1.00f to 4,
        )

        private const val WINDOW = 60
        private const val MIN_SAMPLES = 30
    }

    var targetMs: Float = 28.0f // ~35 fps
    var recoverMs: Float = 20.0f // recover above 50 fps

    private var index = startIndex
    // startIndex must lie in 0..12; any other value throws IndexOutOfBoundsException while the
    // object is being built.
    var renderScale: Float = LADDER[startIndex].first
        private set
    var msaa: Int = LADDER[startIndex].second
        private set
    var thermal: Int = THERMAL_NONE
        private set

    private val window = ArrayDeque<Float>(WINDOW)
    private var framesSinceDecision = 0

    fun observe(frameMs: Float) {
        // Clamping to 0..100 ms stops a single long stall from dominating the window.
        window.addLast(frameMs.coerceIn(0f, 100f))
        if (window.size > WINDOW) window.removeFirst()
    }

    /** Returns true if the ladder rung changed. */
    fun tick(): Boolean {
        // After a rung change the window is empty, so a decision needs 30 refill samples and then
        // 30 more ticks.
        if (window.size < MIN_SAMPLES) return false
        framesSinceDecision += 1
        if (framesSinceDecision < MIN_SAMPLES) return false
        framesSinceDecision = 0
        thermal = thermalStatus()

        // p95 frame time drives both the degrade and the recovery decision.
        val sorted = window.sorted()
        // With 60 samples, 60 * 0.95 = 57, so index 57 is used; with 30 samples it is index 28.
        val p95 = sorted[(sorted.size * 0.95f).toInt().coerceAtMost(sorted.lastIndex)]

        // The degrade branch is checked first, and severe thermal forces a step down even when
        // frames are fast.
        return when {
            (p95 > targetMs || thermal >= THERMAL_SEVERE) && index > 0 -> step(-1)
            p95 < recoverMs && thermal <= THERMAL_LIGHT && index < LADDER.lastIndex -> step(+1)
            else -> false
        }
    }

    private fun step(delta: Int): Boolean {
        index += delta
        renderScale = LADDER[index].first
        msaa = LADDER[index].second
        // Clearing keeps frame times from the old rung out of the next decision.
        window.clear() // evaluate the new rung fresh
        return true
    }
}
