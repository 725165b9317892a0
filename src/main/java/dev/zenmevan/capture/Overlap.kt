package dev.zenmevan.capture

import kotlin.math.acos

import org.json.JSONObject

// ---------------------------------------------------------------------------------------------
// Capture overlap feedback
// ---------------------------------------------------------------------------------------------

const val OBJECT_SCALE_METERS = 3.0f
const val STRONG_OCCUPIED_CELLS = 12
const val STRONG_OCCUPIED_CELLS_OBJECT = 9
const val USABLE_OCCUPIED_CELLS = 8
const val USABLE_OCCUPIED_CELLS_OBJECT = 6

/** Camera-frame axis flip between OpenCV's (x right, y down, z forward) estimator cameras and
 *  ARCore's (x right, y up, z out of the camera) capture poses. */
internal val CAMERA_AXIS_FLIP = doubleArrayOf(1.0, -1.0, -1.0)

/** Occupied-cell gates for (strong, usable) overlap. A close-up makes an object fill the frame,
 *  so its shared coverage concentrates in a few cells even when the match is healthy; below
 *  [OBJECT_SCALE_METERS] the smaller object gates apply, otherwise the room-scale gates (12/8). */
fun occupiedCellGates(medianDistanceMeters: Float): Pair<Int, Int> =
    if (medianDistanceMeters < OBJECT_SCALE_METERS) {
        // The comparison is strict, so a median of exactly 3.0 m uses the room-scale gates.
        STRONG_OCCUPIED_CELLS_OBJECT to USABLE_OCCUPIED_CELLS_OBJECT
    } else {
        STRONG_OCCUPIED_CELLS to USABLE_OCCUPIED_CELLS
    }

/**
 * Every gate of a tier must pass. With strongOccupied >= usableOccupied, each strong gate is
 * stricter than its usable one; 59 inliers with all else at strong levels yields USABLE.
 */
fun classifyOverlapEdge(
    inliers: Int,
    ratio: Float,
    occupied: Int,
    hSpan: Float,
    vSpan: Float,
    strongOccupied: Int,
    usableOccupied: Int,
): OverlapEdgeClass =
    if (inliers >= 60 && ratio >= 0.45f && occupied >= strongOccupied &&
        hSpan >= 0.40f && vSpan >= 0.30f
    ) {
        OverlapEdgeClass.STRONG
    } else if (inliers >= 30 && ratio >= 0.30f && occupied >= usableOccupied &&
        hSpan >= 0.25f && vSpan >= 0.20f
    ) {
        OverlapEdgeClass.USABLE
    } else {
        OverlapEdgeClass.WEAK
    }

/** Records the estimator's configuration as JSON. */
fun overlapEstimatorConfigJson(): JSONObject = JSONObject().apply {
    put("id", "overlap-estimator")
    put("version", 2)
    put("algorithm", "orb-fundamental-ransac")
    put("library", "opencv")
    put("library_version", "4.10.0")
    put("candidate_interval_ns", 350_000_000L)
    put("estimator_width", 320)
    put("estimator_height", 180)
    put("maximum_keypoints", 400)
    put("matcher", "knn-hamming-mutual")
    put("ratio_threshold", 0.75)
    put("geometric_model", "essential_with_fundamental_fallback")
    put("ransac_threshold_px", 1.5)
    put("ransac_probability", 0.999)
    put("grid_columns", 8)
    put("grid_rows", 6)
    put("reference_window_count", 5)
    put("object_scale_threshold_m", OBJECT_SCALE_METERS)
    // The gate counts come from the constants occupiedCellGates uses, so the record follows them;
    // the other values are literals set only here.
    put("strong_occupied_cells", STRONG_OCCUPIED_CELLS)
    put("usable_occupied_cells", USABLE_OCCUPIED_CELLS)
    put("strong_occupied_cells_object", STRONG_OCCUPIED_CELLS_OBJECT)
    put("usable_occupied_cells_object", USABLE_OCCUPIED_CELLS_OBJECT)
    put("reference_max_age_ns", 10_000_000_000L)
    put("recovery_anchor_max_age_ns", 30_000_000_000L)
}

fun OverlapDiagnostic.json(): JSONObject = JSONObject().apply {
    put("sequence", sequence)
    put("timestamp_ns", timestampNs)
    put("raw_state", rawState.name.lowercase())
    put("displayed_state", displayedState.name.lowercase())
    put("processing_ms", processingMs)
    put("queue_latency_ms", queueLatencyMs)
    put("end_to_end_latency_ms", endToEndLatencyMs)
    // Null optional fields are left out rather than written as JSON null.
    graphComponent?.let { put("graph_component", it) }
    imagePath?.let { put("image_path", it) }
    put(
        "best_edge",
        JSONObject().apply {
            bestEdge.referencePath?.let { put("reference_path", it) }
            put("class", bestEdge.classification.name.lowercase())
            put("inliers", bestEdge.inliers)
            put("inlier_ratio", bestEdge.inlierRatio)
            put("occupied_cells", bestEdge.occupiedCells)
            put("horizontal_span", bestEdge.horizontalSpan)
            put("vertical_span", bestEdge.verticalSpan)
            put("median_hamming", bestEdge.medianHamming)
            bestEdge.reason?.let { put("reason", it) }
            bestEdge.unguardedClassification?.let { put("unguarded_class", it.name.lowercase()) }
        },
    )
}

fun ContinuityReadiness.json(): JSONObject = JSONObject().apply {
    put("state", state.name.lowercase())
    put("connected_fraction", connectedFraction)
    put("lost_episodes", lostEpisodes)
    put("recovered_episodes", recoveredEpisodes)
    put("message", message)
}

/** Relative rotation of two 4x4 pose matrices: entry (row, col) is the dot product of the
 *  reference's row-th and the candidate's col-th group of four floats, over the first three. */
fun relativeRotationArCore(reference: FloatArray, candidate: FloatArray): DoubleArray {
    val out = DoubleArray(9)
    for (i in 0 until 9) {
        val row = i / 3
        val col = i % 3
        var sum = 0.0
        for (k in 0 until 3) {
            // Only the first three floats of the first three groups are read; the rest of the 16
            // is ignored.
            sum += reference[row * 4 + k].toDouble() * candidate[col * 4 + k].toDouble()
        }
        out[i] = sum
    }
    return out
}

/** ARCore-frame rotation → OpenCV estimator-frame rotation. */
fun relativeRotationOpenCv(reference: FloatArray, candidate: FloatArray): DoubleArray {
    val out = DoubleArray(9)
    for (i in 0 until 9) {
        val row = i / 3
        val col = i % 3
        // Flipping the camera axes on both sides is F·R·F with F = diag(1, -1, -1); the sign
        // product negates exactly the entries that mix x with y or z, e.g. (0,1) flips while (1,2)
        // stays.
        val signs = CAMERA_AXIS_FLIP[row] * CAMERA_AXIS_FLIP[col]
        var sum = 0.0
        for (k in 0 until 3) {
            sum += reference[row * 4 + k].toDouble() * candidate[col * 4 + k].toDouble()
        }
        out[i] = signs * sum
    }
    return out
}

/** Geodesic angle (degrees) between two row-major 3x3 rotations. */
fun rotationDisagreementDegrees(a: DoubleArray, b: DoubleArray): Double {
    var traceProduct = 0.0
    // Summing element-wise products gives trace(aᵀ·b), the trace of the rotation between a and b.
    for (i in 0 until 9) traceProduct += a[i] * b[i]
    // Rounding can push the cosine slightly past ±1, where acos returns NaN. Identical rotations
    // give trace 3, cosine 1, 0 degrees.
    val cosine = ((traceProduct - 1.0) / 2.0).coerceIn(-1.0, 1.0)
    return Math.toDegrees(acos(cosine))
}
