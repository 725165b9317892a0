/*
 * Uploads an already saved archive to a server and records the outcome in UI state, preferences
 * and the client log. A message is set and a start entry is logged first. The submit call then
 * runs on the IO dispatcher. On success, the returned job becomes the active job, both in state
 * and in preferences. On failure, only the log and the message change, except that cancellation is
 * rethrown.
 */
package dev.zenmevan.capture

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

import java.io.File

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun uploadSavedCapture(
    saved: File,
    origin: String,
    jobMessage: MutableState<String>,
    processingProfile: MutableState<String>,
    preferences: SharedPreferences,
    job: MutableState<ServerJob?>,
    activeJobId: MutableState<String?>,
    activeJobServer: MutableState<String?>,
) {
    // compactModelId shortens the file name without its extension for display.
    jobMessage.value = "Uploading ${compactModelId(saved.nameWithoutExtension)}…"
    ClientLog.info(
        "saved_upload_started",
        "server=$origin file=${saved.name} bytes=${saved.length()} profile=${processingProfile.value}",
    )
    // runCatching also catches CancellationException, which is why the failure branch checks for
    // it and rethrows it.
    runCatching {
        withContext(Dispatchers.IO) {
            ServerClient(origin).submit(saved, processingProfile.value)
        }
    }.onSuccess { submitted ->
        ClientLog.info(
            "saved_upload_accepted",
            "server=$origin file=${saved.name} job=${submitted.id} status=${submitted.status}",
        )
        // The job, its id and its server are set together, so the id and the server always refer
        // to the same upload.
        job.value = submitted
        jobMessage.value = "Upload complete; processing queued"
        activeJobId.value = submitted.id
        activeJobServer.value = origin
        // Storing the id and the server lets the active job be restored from preferences later;
        // apply writes asynchronously.
        preferences.edit()
            .putString("active_job_id", submitted.id)
            .putString("active_job_server", origin)
            .apply()
    }.onFailure { throwable ->
        // A cancelled caller is not an upload failure: the cancellation goes on to the caller.
        if (throwable is CancellationException) throw throwable
        // The file length is read again here, so it reflects the file as it is at the time of
        // failure.
        ClientLog.error(
            "saved_upload_failed",
            "server=$origin file=${saved.name} bytes=${saved.length()} profile=${processingProfile.value}",
            throwable,
        )
        jobMessage.value = "Upload failed: ${throwable.message}"
    }
}
