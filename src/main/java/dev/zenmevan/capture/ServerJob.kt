/*
 * Parses one job JSON object into an immutable snapshot of its status, stage, progress and error
 * fields; terminal is true only for READY, FAILED and CANCELLED.
 */
package dev.zenmevan.capture

import org.json.JSONObject

data class ServerJob(
    val id: String,
    val status: String,
    val operation: String,
    val progress: Float,
    val errorCode: String?,
    val errorMessage: String?,
) {
    val terminal: Boolean get() = status in setOf("READY", "FAILED", "CANCELLED")

    companion object {
        fun fromJson(value: String): ServerJob = JSONObject(value).let { json ->
            ServerJob(
                id = json.getString("id"),
                status = json.getString("status"),
                operation = json.optString("stage", json.getString("status")),
                progress = json.optDouble("progress", 0.0).toFloat().coerceIn(0f, 1f),
                errorCode = json.optString("error_code").takeIf { it.isNotBlank() && it != "null" },
                errorMessage = json.optString("error_message").takeIf { it.isNotBlank() && it != "null" },
            )
        }
    }
}
