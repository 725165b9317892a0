/*
 * Wraps an HTTP job server's API: it uploads a capture zip as a multipart form, then fetches,
 * cancels or downloads jobs by id and lists published models. Every call that expects JSON goes
 * through execute, which returns the body text for ServerJob.fromJson or JSONArray to parse.
 * execute turns connection errors, non-success codes and blank bodies into IOExceptions. The base
 * URL is checked and normalized once at construction, and each endpoint path is appended to it.
 */
package dev.zenmevan.capture

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.time.Instant
import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

class ServerClient(private val baseUrl: String) {
    private val root = baseUrl.trim().trimEnd('/').also {
        require(it.startsWith("http://") || it.startsWith("https://")) { "Server URL must start with http:// or https://" }
    }
    /**
     * Connect and read timeouts are short, but writes may take up to ten minutes, which bounds how
     * long a capture upload can run.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.MINUTES)
        .build()

    fun submit(file: File, profile: String): ServerJob {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("profile", profile)
            .addFormDataPart("capture", file.name, file.asRequestBody("application/zip".toMediaType()))
            .build()
        return ServerJob.fromJson(execute(Request.Builder().url("$root/api/v1/jobs").post(body).build(), "Upload"))
    }

    fun job(id: String): ServerJob =
        ServerJob.fromJson(execute(Request.Builder().url("$root/api/v1/jobs/$id").get().build(), "Job refresh"))

    fun publishedModels(): List<PublishedModel> {
        val array = JSONArray(execute(Request.Builder().url("$root/api/v1/models").get().build(), "Model list"))
        return buildList(array.length()) {
            for (index in 0 until array.length()) {
                val model = array.getJSONObject(index)
                val job = model.getJSONObject("job")
                // A positive capture_time_ms wins; otherwise the job's ISO-8601 created_at is used
                // in epoch milliseconds, and 0 if it is missing or unparsable.
                val explicitCaptureTime = model.optLong("capture_time_ms", 0L)
                val jobCreatedAt = runCatching { Instant.parse(job.getString("created_at")).toEpochMilli() }.getOrDefault(0L)
                add(
                    PublishedModel(
                        id = job.getString("id"),
                        publicationId = model.getString("id"),
                        captureTimeMs = if (explicitCaptureTime > 0L) explicitCaptureTime else jobCreatedAt,
                        displayName = job.optString("display_name").takeIf { it.isNotBlank() && it != "null" },
                    ),
                )
            }
        }
    }

    fun cancel(id: String): ServerJob =
        ServerJob.fromJson(execute(Request.Builder().url("$root/api/v1/jobs/$id/cancel").post(ByteArray(0).toRequestBody()).build(), "Cancellation"))

    fun downloadSpz(id: String, destination: File): File {
        destination.parentFile?.mkdirs()
        // Download into a ".part" file first so an incomplete transfer never replaces the destination.
        val partial = File(destination.parentFile, "${destination.name}.part")
        // Removes any leftover partial file from an earlier attempt before writing.
        partial.delete()
        val request = Request.Builder().url("$root/api/v1/jobs/$id/model?format=spz").get().build()
        try {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw IOException(errorMessage("Download", response.code, response.body?.string()))
                val body = response.body ?: throw IOException("Download failed: server returned an empty response")
                FileOutputStream(partial).use { output -> body.byteStream().use { it.copyTo(output) } }
            }
            if (partial.length() == 0L) throw IOException("Download failed: server returned an empty model")
            // If the rename fails, the partial file is copied over the destination and then
            // removed.
            if (!partial.renameTo(destination)) {
                partial.copyTo(destination, overwrite = true)
                partial.delete()
            }
            return destination
        } catch (error: Exception) {
            partial.delete()
            throw error
        }
    }

    private fun execute(request: Request, action: String): String {
        // Only transport failures are wrapped here, with the action and server root added to the
        // message.
        val response = try {
            client.newCall(request).execute()
        } catch (error: IOException) {
            throw IOException("$action could not reach $root: ${error.message}", error)
        }
        return response.use {
            // The body is read before the status check so error responses can supply their detail
            // text; use closes the response either way.
            val body = it.body?.string().orEmpty()
            if (!it.isSuccessful) throw IOException(errorMessage(action, it.code, body))
            if (body.isBlank()) throw IOException("$action failed: server returned an empty response")
            body
        }
    }

    private fun errorMessage(action: String, code: Int, body: String?): String {
        // Uses a non-blank "detail" field from a JSON body, or else up to the first 300 characters
        // of the raw body. For example, code 400 with {"detail":"bad zip"} gives "Upload failed
        // (HTTP 400): bad zip", and an empty body gives "Upload failed (HTTP 400)".
        val detail = runCatching { JSONObject(body.orEmpty()).optString("detail") }.getOrNull()
            ?.takeIf { it.isNotBlank() } ?: body?.take(300)?.takeIf { it.isNotBlank() }
        return "$action failed (HTTP $code)${detail?.let { ": $it" }.orEmpty()}"
    }
}
