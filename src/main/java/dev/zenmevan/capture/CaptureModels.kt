/*
 * Serializes capture decisions to JSON and reads them back, and builds a JSON description of a
 * capture strategy profile in which each component section appears only when its profile flag
 * enables it. resolvedJson produces that description, and json() appends a config_hash. configHash
 * derives the hash by rendering resolvedJson through canonicalJson and hashing the result with
 * SHA-256. Because the hash covers resolvedJson rather than json(), the config_hash key never
 * feeds into its own digest.
 */
package dev.zenmevan.capture

import java.security.MessageDigest
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Null optional fields are left out entirely rather than written as JSON null, which lets
 * captureDecisionFromJson use has() to tell absence apart.
 */
internal fun CaptureDecision.json(): JSONObject =
    JSONObject().apply {
        put("timestamp_ns", timestampNs)
        put("accepted", accepted)
        put("reason", reason)
        elapsedNs?.let { put("elapsed_ns", it) }
        translationMeters?.let { put("translation_m", it) }
        rotationDegrees?.let { put("rotation_deg", it) }
    }

/**
 * timestamp_ns, accepted and reason are required, and the get calls throw JSONException when one
 * is missing. The three optional fields become null only when their key is absent, and stored
 * doubles are narrowed back to Float.
 */
internal fun captureDecisionFromJson(value: JSONObject): CaptureDecision = CaptureDecision(
    timestampNs = value.getLong("timestamp_ns"),
    accepted = value.getBoolean("accepted"),
    reason = value.getString("reason"),
    elapsedNs = if (value.has("elapsed_ns")) value.optLong("elapsed_ns") else null,
    translationMeters = if (value.has("translation_m")) value.optDouble("translation_m").toFloat() else null,
    rotationDegrees = if (value.has("rotation_deg")) value.optDouble("rotation_deg").toFloat() else null,
)

/**
 * Describes the resolved profile and the configuration of every component it enables.
 */
internal fun CaptureStrategyProfile.resolvedJson(): JSONObject =
    JSONObject().apply {
        put("profile_id", id)
        put("profile_version", version)
        put("profile_key", key)
        put("automatic", automatic)
        // Scene-mode profiles omit both keys, so changing translationOnlySelection on a SCENE
        // profile leaves the resolved JSON and its config hash unchanged.
        if (targetMode != CaptureTargetMode.SCENE) {
            put("target_mode", targetMode.name.lowercase(Locale.ROOT))
            put("translation_only_selection", translationOnlySelection)
        }
        put("minimum_interval_ns", minimumIntervalNs)
        put("minimum_translation_m", minimumTranslationMeters)
        put("minimum_rotation_deg", minimumRotationDegrees)
        put("selector", JSONObject().apply {
            put("id", selectorId)
            put("version", 1)
            put("candidate_interval_ns", SELECTOR_CANDIDATE_INTERVAL_NS)
            // The selector block repeats the three top-level thresholds from the same profile
            // fields, so the two copies always agree.
            put("minimum_interval_ns", minimumIntervalNs)
            put("minimum_translation_m", minimumTranslationMeters)
            put("minimum_rotation_deg", minimumRotationDegrees)
            put("operator", "translation_or_rotation")
        })
        put("coordinate_frame", JSONObject().apply {
            put("id", "gravity_local_start")
            put("version", 1)
            put("map_orientation", "fixed_start_heading")
            put("initial_map_size_m", 6)
        })
        put("observation", JSONObject().apply {
            put("ui_rate_hz", 10)
            put("point_cloud_rate_hz", 5)
        })
        // Overlap instrumentation adds three sections. Both readiness here and coverage_readiness
        // below use readinessId, so a profile with both flags set writes that id in two places.
        if (instrumentOverlap) {
            put("estimator", overlapEstimatorConfigJson())
            put("capture_graph", JSONObject().apply {
                put("id", "capture-graph")
                put("version", 1)
                put("maximum_nodes", maximumAcceptedFrames)
                // 16_777_216 bytes is 16 MiB; 8_388_608 and 4_194_304 below are 8 MiB and 4 MiB.
                put("descriptor_memory_limit_bytes", 16_777_216)
            })
            put("readiness", JSONObject().apply {
                put("id", readinessId)
                put("version", 1)
            })
        }
        if (instrumentCoverage) {
            put("coverage_map", JSONObject().apply {
                put("id", "coverage-map")
                put("version", 1)
                put("direction_bin_count", 16)
                put("maximum_cells", 100_000)
                put("memory_limit_bytes", 8_388_608)
                put("pending_memory_limit_bytes", 4_194_304)
                put("summary_pitch_m", 0.2)
                put("minimum_confidence", CoverageMap.MIN_CONFIDENCE)
                coveragePitchOverrideMeters?.let { put("cell_pitch_override_m", it) }
                if (targetMode != CaptureTargetMode.SCENE) {
                    put("target_region_fraction", targetRegionFraction)
                }
            })
            put("depth_source", JSONObject().apply {
                put("id", "depth-source")
                put("version", 1)
                put("inventory_rate_hz", 2)
                put("maximum_samples_per_observation", depthSamplesPerObservation)
                put("fallback_order", JSONArray(listOf("raw_depth", "smoothed_depth", "sparse_points", "none")))
            })
        }
        if (renderCoverageOverlay) {
            put("coverage_overlay", JSONObject().apply {
                put("id", "coverage-overlay")
                put("version", 1)
                put("max_darkening", 0.7)
                put("low_light_max_darkening", 0.5)
                put("overlap_factor_k", 1.3)
                put("angular_full_credit_bins", 5)
                put("upload_rate_hz", 2)
                put("vertex_memory_limit_bytes", 4_194_304)
            })
            put("coverage_readiness", JSONObject().apply {
                put("id", readinessId)
                put("version", 1)
                // advisory_only is true only when readinessId is exactly "coverage-advisory".
                put("advisory_only", readinessId == "coverage-advisory")
            })
        }
        if (estimateImageQuality) {
            put("quality_estimator", JSONObject().apply {
                put("id", "quality-estimator")
                put("version", 1)
                put("coverage_modifier", "neutral")
                put("motion_warning_deg_s", 35)
                put("dark_fraction_warning", 0.45)
                put("failure_fallback", "neutral")
            })
        }
        put("feedback_modes", JSONArray(feedbackModeIds))
        // Every listed mode gets id and version. Only captured-fov and dynamic-point-cloud add
        // mode-specific settings; any other id keeps just those two keys.
        put("feedback_mode_configs", JSONArray(feedbackModeIds.map { id ->
            JSONObject().apply {
                put("id", id)
                put("version", 1)
                when (id) {
                    "captured-fov" -> put("wedge_length_m", 1.0)
                    "dynamic-point-cloud" -> {
                        put("minimum_confidence", DynamicPointCloudFeedbackMode.MIN_CONFIDENCE)
                        put("minimum_distance_m", DynamicPointCloudFeedbackMode.MIN_DISTANCE_METERS)
                        put("maximum_distance_m", DynamicPointCloudFeedbackMode.MAX_DISTANCE_METERS)
                        put("voxel_size_m", DynamicPointCloudFeedbackMode.VOXEL_METERS)
                        put("maximum_voxels", DynamicPointCloudFeedbackMode.MAX_VOXELS)
                        put("maximum_render_points", DynamicPointCloudFeedbackMode.MAX_RENDER_POINTS)
                    }
                }
            }
        }))
        // This order is fixed and is written even for modes the profile does not enable.
        put("composition_order", JSONArray(listOf(
            "camera-preview",
            "dynamic-point-cloud",
            "camera-trail",
            "captured-fov",
            "minimal",
            "capture-flash",
        )))
        // Keys are component ids mapped to version 1. Entries are added only for components
        // enabled above, so the set of keys follows the profile flags.
        put("component_versions", JSONObject().apply {
            put(selectorId, 1)
            feedbackModeIds.forEach { put(it, 1) }
            if (instrumentCoverage) {
                put("coverage-map", 1)
                put("depth-source", 1)
            }
            if (renderCoverageOverlay) {
                put("coverage-overlay", 1)
                put(readinessId, 1)
            }
            if (estimateImageQuality) put("quality-estimator", 1)
        })
        put("maximum_accepted_frames", maximumAcceptedFrames)
        put("formal_experiment", formalExperiment)
    }

/** The resolved profile plus a SHA-256 digest of its canonical form. */
internal fun CaptureStrategyProfile.json(): JSONObject = resolvedJson().apply {
    put("config_hash", configHash())
}

internal fun CaptureStrategyProfile.configHash(): String {
    val payload = canonicalJson(resolvedJson())
    val bytes = MessageDigest.getInstance("SHA-256").digest(payload.toByteArray(Charsets.UTF_8))
    // Each byte is formatted as two lowercase hex digits, negative bytes included (for example -1
    // becomes "ff"), giving a 64-character string for the 32-byte digest.
    return bytes.joinToString(separator = "") { "%02x".format(it) }
}

/** Sort object keys but preserve array order, so equal content always serializes the same way. */
private fun canonicalJson(value: Any?): String {
    // Both Kotlin null and the JSONObject.NULL sentinel render as null, so a key holding either
    // value yields the same canonical text.
    if (value == null || value == JSONObject.NULL) return "null"
    // Numbers and booleans are written with toString, and strings are quoted with
    // JSONObject.quote. Any other value type is quoted from its toString.
    return when (value) {
        is JSONObject -> value.keys().asSequence()
            .sorted()
            .joinToString(separator = ",", prefix = "{", postfix = "}") { key ->
                JSONObject.quote(key) + ":" + canonicalJson(value.get(key))
            }
        is JSONArray -> (0 until value.length()).joinToString(separator = ",", prefix = "[", postfix = "]") {
            // Array elements are recursed into in index order, so objects nested inside arrays
            // also get sorted keys.
            canonicalJson(value.get(it))
        }
        is String -> JSONObject.quote(value)
        is Number, is Boolean -> value.toString()
        else -> JSONObject.quote(value.toString())
    }
}
