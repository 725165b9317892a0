/*
 * Builds the capture-subject JSON: any mode other than "object" writes only mode and version,
 * while object mode adds the reference frame and either a box prompt or a full-frame prompt.
 */
package dev.zenmevan.capture

import org.json.JSONArray
import org.json.JSONObject

data class SubjectMetadata(
    val mode: String = "scene",          // "scene" | "object"
    val referenceFrame: String? = null,  // reference frame, object mode
    val box: List<Float>? = null,        // normalized box coordinates, object mode
) {
    fun json(): JSONObject = JSONObject().apply {
        put("mode", mode)
        put("version", 1)
        if (mode == "object") {
            // requireNotNull throws IllegalArgumentException if object mode has no reference
            // frame.
            put("reference_frame", requireNotNull(referenceFrame))
            put("prompt", JSONObject().apply {
                if (box != null) {
                    put("type", "box")
                    put("coordinates_normalized", JSONArray(box))
                } else {
                    put("type", "full_frame")
                }
            })
        }
    }
}
