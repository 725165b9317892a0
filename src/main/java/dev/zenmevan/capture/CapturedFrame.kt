/*
 * Holds one captured camera image with its pose, pinhole intrinsics and exposure metadata, and
 * converts it to and from a JSON object with snake_case keys. json writes each field under a fixed
 * key and fromJson reads the same keys back, so a key renamed in one must be renamed in the other.
 */
package dev.zenmevan.capture

import org.json.JSONArray
import org.json.JSONObject

data class CapturedFrame(
    val imagePath: String,
    val timestampNs: Long,
    val cameraToWorld: FloatArray,
    val fx: Float,
    val fy: Float,
    val cx: Float,
    val cy: Float,
    val width: Int,
    val height: Int,
    val poseValid: Boolean,
    val exposureTimeNs: Long,
    val iso: Int,
    val focusDistance: Float,
) {
    /**
     * The camera_to_world array keeps the matrix values in their stored order.
     */
    fun json(): JSONObject = JSONObject()
        .put("image_path", imagePath)
        .put("timestamp_ns", timestampNs)
        .put("camera_to_world", JSONArray(cameraToWorld.toList()))
        .put("fx", fx)
        .put("fy", fy)
        .put("cx", cx)
        .put("cy", cy)
        .put("width", width)
        .put("height", height)
        .put("pose_valid", poseValid)
        .put("exposure_time_ns", exposureTimeNs)
        .put("iso", iso)
        // JSON has no NaN: an unknown focus distance is left out, and fromJson reads it back as NaN.
        .put("focus_distance_diopters", focusDistance.takeIf { it.isFinite() })

    companion object {
        // Missing required keys throw JSONException. Missing optional keys fall back: pose_valid
        // to true, exposure_time_ns and iso to 0, and focus_distance_diopters to NaN.
        fun fromJson(value: JSONObject): CapturedFrame = CapturedFrame(
            imagePath = value.getString("image_path"),
            timestampNs = value.getLong("timestamp_ns"),
            cameraToWorld = FloatArray(16) { i -> value.getJSONArray("camera_to_world").getDouble(i).toFloat() },
            fx = value.getDouble("fx").toFloat(),
            fy = value.getDouble("fy").toFloat(),
            cx = value.getDouble("cx").toFloat(),
            cy = value.getDouble("cy").toFloat(),
            width = value.getInt("width"),
            height = value.getInt("height"),
            poseValid = value.optBoolean("pose_valid", true),
            exposureTimeNs = value.optLong("exposure_time_ns"),
            iso = value.optInt("iso"),
            focusDistance = value.optDouble("focus_distance_diopters").toFloat(),
        )
    }
}
