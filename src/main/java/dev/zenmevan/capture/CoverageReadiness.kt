/*
 * Bundles coverage fractions and suggested actions, and derives a readiness flag that json()
 * writes out with them.
 */
package dev.zenmevan.capture

import org.json.JSONArray
import org.json.JSONObject

data class CoverageReadiness(
    val evidenceFraction: Float,
    val fullDirectionalFraction: Float,
    val medianDirectionBins: Int,
    val unknownFraction: Float,
    val actions: List<String>,
) {
    /**
     * All three bounds must hold, so evidence 0.85 and directional 0.6 with unknown 0.3 still
     * fails; medianDirectionBins plays no part.
     */
    val ready: Boolean get() = evidenceFraction >= 0.8f && fullDirectionalFraction >= 0.6f && unknownFraction <= 0.25f

    fun json(): JSONObject = JSONObject()
        .put("id", "coverage-readiness")
        .put("version", 1)
        .put("ready", ready)
        .put("evidence_fraction", evidenceFraction)
        .put("full_directional_fraction", fullDirectionalFraction)
        .put("median_direction_bins", medianDirectionBins)
        .put("unknown_fraction", unknownFraction)
        .put("actions", JSONArray(actions))
}
