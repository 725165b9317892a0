/*
 * Cancels a server job on the IO dispatcher, storing the returned job and a status message in
 * Compose state.
 */
package dev.zenmevan.capture

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun cancelCapture(origin: String, id: String, job: MutableState<ServerJob?>, jobMessage: MutableState<String>) {
    runCatching {
        withContext(Dispatchers.IO) { cancelJob(origin, id) }
    }.onSuccess {
        job.value = it
        jobMessage.value = "Cancellation requested"
    }.onFailure {
        // Failure leaves job untouched; only the message changes.
        jobMessage.value = it.message ?: "Cancellation failed"
    }
}
