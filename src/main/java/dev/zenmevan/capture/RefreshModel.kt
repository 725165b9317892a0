/*
 * Re-downloads a model file on the IO dispatcher and reports progress and outcome through
 * jobMessage.
 */
package dev.zenmevan.capture

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun refreshModel(
    id: String,
    jobMessage: MutableState<String>,
    origin: String,
    model: File,
    modelRevision: MutableIntState,
) {
    jobMessage.value = "Refreshing $id…"
    runCatching {
        withContext(Dispatchers.IO) { downloadModel(origin, id, model) }
    }.onSuccess {
        // Incrementing the revision lets state readers notice the file changed.
        modelRevision.intValue = modelRevision.intValue + 1
        // Integer division truncates: 1536 bytes shows as 1 KiB.
        jobMessage.value = "Updated • $id • ${model.length() / 1024} KiB"
    }.onFailure {
        jobMessage.value = "Refresh failed: ${it.message}"
    }
}
