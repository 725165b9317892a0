/*
 * Holds one snapshot of a capture's coverage map: counters about depth samples and pending
 * updates, plus one summary per grid cell. json() turns the snapshot into a JSON object with
 * snake_case keys, and fromJson rebuilds a snapshot from such an object, filling absent optional
 * keys with zero, false or null. readiness() reads only the cells and the two sample counters to
 * produce fractions and up to three plain-text actions. It uses largestComponent to pick the
 * biggest face-connected group of weak or distant cells, then region to name the side of the map
 * where that group lies.
 */
package dev.zenmevan.capture

import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cells are addressed by integer x, y, z grid coordinates, and directionBins is treated as a bit
 * set whose set-bit count measures how many view directions a cell has.
 */
data class CoverageSnapshot(
    val id: String = "coverage-map-v1",
    val cellPitchMeters: Float,
    val scaleClass: String,
    val inferredMedianDistanceMeters: Float?,
    val depthSource: CoverageDepthSource,
    val inventoryCells: Int,
    val evidenceCells: Int,
    val pendingBytes: Int,
    val exhausted: Boolean,
    val droppedPendingUpdates: Long,
    val confidenceRejectedSamples: Long,
    val geometryAcceptedSamples: Long = 0,
    val depthSourceEpochs: List<CoverageSourceEpoch> = emptyList(),
    val poseSegment: Int = 0,
    val frozenForPoseDiscontinuity: Boolean = false,
    val cells: List<CoverageCellSummary>,
    val renderCells: List<CoverageRenderCell> = emptyList(),
) {
    /**
     * Writes fixed values for "id" and "version" instead of the id property, and leaves out
     * renderCells. Enum names are lowercased here, and fromJson uppercases them again before
     * calling valueOf.
     */
    fun json(): JSONObject = JSONObject().apply {
        put("id", "coverage-map")
        put("version", 1)
        put("cell_pitch_m", cellPitchMeters)
        put("scale_class", scaleClass)
        // The key is written only when the value is non-null. fromJson checks has() on the same
        // key to turn its absence back into null.
        inferredMedianDistanceMeters?.let { put("inferred_from_median_distance_m", it) }
        put("depth_source", depthSource.name.lowercase())
        put("inventory_cells", inventoryCells)
        put("evidence_cells", evidenceCells)
        put("pending_bytes", pendingBytes)
        put("coverage_cells_exhausted", exhausted)
        put("dropped_pending_updates", droppedPendingUpdates)
        put("confidence_rejected_samples", confidenceRejectedSamples)
        put("geometry_accepted_samples", geometryAcceptedSamples)
        put("pose_segment", poseSegment)
        put("frozen_for_pose_discontinuity", frozenForPoseDiscontinuity)
        put("depth_source_epochs", JSONArray(depthSourceEpochs.map {
            JSONObject().apply {
                put("source", it.source.name.lowercase())
                put("started_at_ns", it.startedAtNs)
            }
        }))
        put("summary_pitch_m", SUMMARY_PITCH_METERS)
        put("cells", JSONArray(cells.map {
            JSONObject().apply {
                put("x", it.x)
                put("y", it.y)
                put("z", it.z)
                put("geometry_confidence", it.geometryConfidence)
                put("direction_bins", it.directionBins)
                // Both per-cell distances follow the same rule: they are omitted when null.
                it.bestEffectiveDistanceMeters?.let { value -> put("best_effective_distance_m", value) }
                it.closestInspectionDistanceMeters?.let { value -> put("closest_inspection_distance_m", value) }
                put("observation_count", it.observationCount)
            }
        }))
    }

    /**
     * Results are derived from cells alone, except unknownFraction, which comes from the sample
     * counters. An empty map returns fixed values with unknownFraction 1.
     */
    fun readiness(): CoverageReadiness {
        if (cells.isEmpty()) {
            return CoverageReadiness(
                evidenceFraction = 0f,
                fullDirectionalFraction = 0f,
                medianDirectionBins = 0,
                unknownFraction = 1f,
                actions = listOf("No reliable geometry has been observed yet"),
            )
        }
        // A cell counts as observed when at least one direction bit is set.
        val observed = cells.filter { it.directionBins != 0 }
        // A cell counts as fully directional when at least five direction bits are set.
        val distributedCells = cells.count { it.directionBins.countOneBits() >= 5 }
        // For an even count this picks the upper of the two middle values. For example, bit counts
        // [1, 2, 4, 6] give index 2, so the median is 4.
        val medianDirectionalCount = cells.map { it.directionBins.countOneBits() }
            .sorted()[cells.size / 2]
        // max(1) avoids dividing by zero when no samples were counted, which gives 0. For example,
        // 5 rejected and 95 accepted give 0.05, which does not pass the > 0.05 check below.
        val geometryUnknownFraction = confidenceRejectedSamples.toFloat() /
            max(1L, confidenceRejectedSamples + geometryAcceptedSamples).toFloat()
        // Cells with zero bits are included, so an unobserved cell is also weak.
        val weakRegions = cells.filter { it.directionBins.countOneBits() < 2 }
        // Cells whose best view was much farther away than the closest inspection distance
        val farRegions = cells.filter { cell ->
            cell.bestEffectiveDistanceMeters != null &&
                cell.closestInspectionDistanceMeters != null &&
                cell.bestEffectiveDistanceMeters > cell.closestInspectionDistanceMeters * 1.5f
        }
        // For example, best 3.0 m against closest 1.8 m passes the 2.7 m threshold, so that cell
        // is far. Each message comes from a separate check, so the list holds at most three.
        val recommendations = buildList {
            if (weakRegions.isNotEmpty()) add("${region(largestComponent(weakRegions))} needs coverage from another direction")
            if (farRegions.isNotEmpty()) add("${region(largestComponent(farRegions))} needs closer frames")
            if (geometryUnknownFraction > 0.05f) add("Some visible geometry is unknown because depth confidence is low")
        }.distinct().take(3)
        return CoverageReadiness(
            evidenceFraction = observed.size.toFloat() / cells.size,
            fullDirectionalFraction = distributedCells.toFloat() / cells.size,
            medianDirectionBins = medianDirectionalCount,
            unknownFraction = geometryUnknownFraction,
            actions = recommendations,
        )
    }

    // Names the side of the map, relative to the centre of all cells, that holds most of the given cells
    private fun region(values: List<CoverageCellSummary>): String {
        // The centre is averaged over every cell in the map, not just the given subset.
        val centerX = cells.map { it.x }.average()
        val centerY = cells.map { it.y }.average()
        val centerZ = cells.map { it.z }.average()
        val parts = listOf(
            "left side" to values.count { it.x < centerX },
            "right side" to values.count { it.x >= centerX },
            "lower area" to values.count { it.y < centerY },
            "upper area" to values.count { it.y >= centerY },
            "near side" to values.count { it.z < centerZ },
            "far side" to values.count { it.z >= centerZ },
        )
        // Each pair of opposite sides splits the subset between them. When counts tie, maxBy keeps
        // the earlier entry, so "Left side" wins over "Right side".
        return parts.maxBy { it.second }.first.replaceFirstChar { it.uppercase() }
    }

    // Flood fill over face-adjacent grid cells; returns the biggest connected group
    private fun largestComponent(values: List<CoverageCellSummary>): List<CoverageCellSummary> {
        // Cells that share coordinates collapse to one entry, and associateBy keeps the last of
        // them.
        val remaining = values.associateBy { Triple(it.x, it.y, it.z) }.toMutableMap()
        var largest = emptyList<CoverageCellSummary>()
        while (remaining.isNotEmpty()) {
            val queue = ArrayDeque<Triple<Int, Int, Int>>()
            // Each pass of the outer loop starts a new component from any cell not yet visited.
            val first = remaining.keys.first()
            queue.add(first)
            val component = mutableListOf<CoverageCellSummary>()
            while (queue.isNotEmpty()) {
                val (x, y, z) = queue.removeFirst()
                // A coordinate can be queued twice before it is visited. The second removal
                // returns null and is skipped, so no cell is added twice.
                val cell = remaining.remove(Triple(x, y, z)) ?: continue
                component += cell
                listOf(
                    Triple(x - 1, y, z), Triple(x + 1, y, z),
                    Triple(x, y - 1, z), Triple(x, y + 1, z),
                    Triple(x, y, z - 1), Triple(x, y, z + 1),
                ).filter { remaining.containsKey(it) }.forEach(queue::addLast)
            }
            // The strict comparison keeps the first-found component when sizes are equal.
            if (component.size > largest.size) largest = component
        }
        return largest
    }

    companion object {
        /**
         * Written to JSON as summary_pitch_m, but fromJson does not read it back.
         */
        const val SUMMARY_PITCH_METERS = 0.20f

        /**
         * Missing cell_pitch_m or scale_class, or a cell lacking x, y or z, makes the JSONObject
         * getters throw. Most other keys fall back to the opt defaults.
         */
        fun fromJson(value: JSONObject): CoverageSnapshot {
            val cells = value.optJSONArray("cells") ?: JSONArray()
            return CoverageSnapshot(
                cellPitchMeters = value.getDouble("cell_pitch_m").toFloat(),
                scaleClass = value.getString("scale_class"),
                inferredMedianDistanceMeters = if (value.has("inferred_from_median_distance_m")) {
                    // optDouble yields NaN when the key exists but does not hold a number.
                    value.optDouble("inferred_from_median_distance_m").toFloat()
                } else null,
                depthSource = runCatching {
                    // An unknown or missing depth source falls back to NONE instead of failing.
                    CoverageDepthSource.valueOf(value.getString("depth_source").uppercase())
                }.getOrDefault(CoverageDepthSource.NONE),
                inventoryCells = value.optInt("inventory_cells"),
                evidenceCells = value.optInt("evidence_cells"),
                pendingBytes = value.optInt("pending_bytes"),
                exhausted = value.optBoolean("coverage_cells_exhausted"),
                droppedPendingUpdates = value.optLong("dropped_pending_updates"),
                confidenceRejectedSamples = value.optLong("confidence_rejected_samples"),
                geometryAcceptedSamples = value.optLong("geometry_accepted_samples"),
                depthSourceEpochs = value.optJSONArray("depth_source_epochs")?.let { epochs ->
                    List(epochs.length()) { index ->
                        val epoch = epochs.getJSONObject(index)
                        // Unlike depth_source, an epoch with an unrecognised source name is not
                        // caught, so valueOf throws.
                        CoverageSourceEpoch(
                            source = CoverageDepthSource.valueOf(epoch.getString("source").uppercase()),
                            startedAtNs = epoch.getLong("started_at_ns"),
                        )
                    }
                } ?: emptyList(),
                poseSegment = value.optInt("pose_segment"),
                frozenForPoseDiscontinuity = value.optBoolean("frozen_for_pose_discontinuity"),
                cells = List(cells.length()) { index ->
                    val cell = cells.getJSONObject(index)
                    // geometry_confidence, direction_bins and observation_count default to 0 when
                    // absent, so such a cell counts as unobserved in readiness().
                    CoverageCellSummary(
                        x = cell.getInt("x"),
                        y = cell.getInt("y"),
                        z = cell.getInt("z"),
                        geometryConfidence = cell.optInt("geometry_confidence"),
                        directionBins = cell.optInt("direction_bins"),
                        bestEffectiveDistanceMeters = if (cell.has("best_effective_distance_m")) {
                            cell.optDouble("best_effective_distance_m").toFloat()
                        } else null,
                        closestInspectionDistanceMeters = if (cell.has("closest_inspection_distance_m")) {
                            cell.optDouble("closest_inspection_distance_m").toFloat()
                        } else null,
                        observationCount = cell.optInt("observation_count"),
                    )
                },
            )
        }
    }
}
