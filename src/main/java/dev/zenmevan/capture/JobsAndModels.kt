/*
 * Shows the server job and the local model library. ActiveJobEffect polls the job whose id and
 * server sit in shared state. JobsDestination lists that job beside saved capture zips in
 * filesDir/saved, and ModelsDestination lists the server catalogue beside downloaded .spz files in
 * filesDir/models. Neither screen keeps its own copy of the job or of the file lists: each reads
 * MutableState from the caller and re-reads a directory only when savedJobRevision or
 * modelRevision changes, which the download and delete paths shown here bump after changing files.
 * Network calls go through offMain, so failures come back as Result values and end up as text in
 * jobMessage, the status line both destinations show.
 */
package dev.zenmevan.capture

import android.content.Intent
import android.content.SharedPreferences

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.lifecycleScope

import java.io.File
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Short form of a job, model or capture id for cards and messages: ids longer than 12 characters
 * keep their first 8 and last 4, e.g. "3f2a9c1e…5678".
 */
internal fun compactModelId(id: String): String =
    if (id.length <= 12) id else "${id.take(8)}…${id.takeLast(4)}"

/**
 * Polls the active job every 2 s until it is terminal; a READY job's model is downloaded into
 * filesDir/models/<job id>.spz unless it is already there. Failures only change jobMessage; polling
 * goes on, except for a server URL that can never work.
 */
@Composable
internal fun ActiveJobEffect(
    job: MutableState<ServerJob?>,
    activeJobId: MutableState<String?>,
    activeJobServer: MutableState<String?>,
    jobMessage: MutableState<String>,
    modelRevision: MutableIntState,
) {
    val context = LocalContext.current
    // These are read outside LaunchedEffect so the effect is keyed on their current values:
    // changing either one cancels the running poll loop and starts a new one for the new pair.
    val id = activeJobId.value
    val server = activeJobServer.value
    LaunchedEffect(id, server) {
        // With no active job id or server the effect does nothing until both are set again.
        if (id == null || server == null) return@LaunchedEffect
        while (true) {
            // A failed refresh yields null, so job keeps its last value and the loop retries after
            // the delay.
            val current = offMain { currentJob(server, id) }.getOrElse {
                jobMessage.value = it.message ?: "Job refresh failed"
                if (it is IllegalArgumentException) return@LaunchedEffect
                null
            }
            if (current != null) {
                job.value = current
                // A terminal status ends polling; any other status, or a failed refresh, waits 2 s
                // and asks again.
                if (current.terminal) break
            }
            delay(2_000)
        }
        // After the break, job.value is the terminal job just fetched; any terminal status other
        // than READY ends the effect.
        if (job.value?.status != "READY") return@LaunchedEffect
        val model = File(context.filesDir, "models/$id.spz")
        // An existing file skips the download, so re-entering with a finished job, for example
        // after the screen restores the stored job id, costs no network call.
        if (model.isFile) return@LaunchedEffect
        jobMessage.value = "Downloading model ${compactModelId(id)}…"
        offMain { downloadById(server, id, model) }.onSuccess {
            // Bumping modelRevision makes both destinations re-check filesDir/models. The size is
            // in whole KiB by integer division, e.g. 1,572,864 bytes gives 1536 KiB.
            modelRevision.intValue = modelRevision.intValue + 1
            jobMessage.value = "Model ready • ${compactModelId(id)} • ${model.length() / 1024} KiB"
        }.onFailure {
            jobMessage.value = "Download failed: ${it.message}"
        }
    }
}

/**
 * Active-job panel and saved-capture list. Cancel, send and share report through jobMessage. The
 * saved list is re-read only when savedJobRevision changes, so anything that writes or removes a
 * zip must bump it for the list to show the change.
 */
@Composable
internal fun JobsDestination(
    origin: String,
    preferences: SharedPreferences,
    processingProfile: MutableState<String>,
    job: MutableState<ServerJob?>,
    activeJobId: MutableState<String?>,
    activeJobServer: MutableState<String?>,
    jobMessage: MutableState<String>,
    savedJobRevision: MutableIntState,
    modelRevision: MutableIntState,
    nowMs: MutableLongState,
) {
    val context = LocalContext.current
    // The activity's scope, so an upload or cancel started here survives leaving the destination.
    val scope = LocalLifecycleOwner.current.lifecycleScope
    // A missing saved directory makes listFiles return null, which orEmpty turns into an empty
    // list; the newest file comes first.
    val savedJobs = remember(savedJobRevision.intValue) {
        File(context.filesDir, "saved").listFiles { file -> file.extension == "zip" }.orEmpty()
            .sortedByDescending { it.lastModified() }
    }
    val current = job.value
    val id = activeJobId.value
    Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Active job", style = MaterialTheme.typography.titleMedium)
        if (id == null) {
            Text("None")
        } else {
            // Until the first poll lands, current is null and the status shows an ellipsis.
            Text("${compactModelId(id)} • ${current?.status ?: "…"}")
            if (current != null) {
                // progress is a fraction scaled to a whole percent, e.g. 0.456 gives 46%.
                Text("${current.operation} • ${(current.progress * 100).roundToInt()}%")
                if (current.errorCode != null || current.errorMessage != null) {
                    // Either part may be missing: a code alone prints just the code, and both
                    // print "code: message".
                    Text(listOfNotNull(current.errorCode, current.errorMessage).joinToString(": "))
                }
                // Cancel is offered only while the job can still change. It targets the job's
                // stored server and falls back to the current origin when none was stored.
                if (!current.terminal) {
                    OutlinedButton(onClick = {
                        scope.launch { cancelCapture(activeJobServer.value ?: origin, id, job, jobMessage) }
                    }) { Text("Cancel") }
                }
            }
            // Checked again whenever modelRevision moves, so the entry says when the model lands.
            val modelReady = remember(id, modelRevision.intValue) { File(context.filesDir, "models/$id.spz").isFile }
            if (modelReady) Text("Model downloaded • see Models")
        }
        if (jobMessage.value.isNotBlank()) Text(jobMessage.value)
        Text("Saved captures (${savedJobs.size})", style = MaterialTheme.typography.titleMedium)
        // Sending is allowed when there is no job or the job is terminal. current?.terminal !=
        // false is false only for a known job that is still running, so the Send buttons stay
        // disabled while one is in progress.
        val savedJobContent = SavedJobItemContent(
            savedJobs,
            current?.terminal != false,
            { saved ->
                scope.launch {
                    uploadSavedCapture(saved, origin, jobMessage, processingProfile, preferences, job, activeJobId, activeJobServer)
                }
            },
            { saved ->
                runCatching {
                    // The authority must match a FileProvider declared as <package>.fileprovider.
                    // A file outside its configured paths makes getUriForFile throw; runCatching
                    // turns that, or a failure to start the chooser, into the Share failed
                    // message.
                    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", saved)
                    val send = Intent(Intent.ACTION_SEND).setType("application/zip")
                        .putExtra(Intent.EXTRA_STREAM, uri)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    context.startActivity(Intent.createChooser(send, "Share capture"))
                }.onFailure { jobMessage.value = "Share failed: ${it.message}" }
            },
            { saved ->
                saved.delete()
                // The bump re-runs the remember above, so the directory is read again and the
                // deleted file's card goes away.
                savedJobRevision.intValue = savedJobRevision.intValue + 1
            },
            nowMs,
        )
        // weight(1f) gives the list whatever height the column has left, so the panel above keeps
        // its natural size and the list scrolls.
        LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
            // File names are the item keys, so rows keep their identity when a newly saved file
            // shifts the order.
            items(
                savedJobs.size,
                key = SavedJobItemsKeyLookup({ it.name }, savedJobs),
                contentType = SavedJobItemsContentType(SavedJobItemsContentTypeDefault, savedJobs),
            ) { index -> with(savedJobContent) { invoke(index) } }
        }
    }
}

/**
 * Server catalogue above, local .spz files below. The catalogue loads when the destination opens,
 * when origin changes and on Reload. Downloads land in filesDir/models named by the published id,
 * the same naming ActiveJobEffect uses for job ids, and bump modelRevision so the local list
 * re-reads the directory.
 */
@Composable
internal fun ModelsDestination(
    origin: String,
    jobMessage: MutableState<String>,
    modelRevision: MutableIntState,
    nowMs: MutableLongState,
) {
    val context = LocalContext.current
    val scope = LocalLifecycleOwner.current.lifecycleScope
    // The catalogue and the name map are remembered without keys, so they live only while this
    // destination is composed and start empty each time it is shown again.
    val catalog = remember { mutableStateOf<List<PublishedModel>>(emptyList()) }
    // Display names by model file name (the job id), kept in memory; filled from the catalogue.
    val modelNames = remember { mutableStateMapOf<String, String>() }
    // The directory is not created here; until something creates it, listFiles returns null and
    // the list is empty.
    val modelsDirectory = File(context.filesDir, "models")
    val models = remember(modelRevision.intValue) {
        modelsDirectory.listFiles { file -> file.extension == "spz" }.orEmpty()
            .sortedByDescending { it.lastModified() }
    }
    // The load runs in the lifecycle scope rather than the effect's, so it still finishes after
    // origin changes. A failure leaves the previous catalogue on screen.
    val loadCatalogue: () -> Unit = {
        scope.launch {
            offMain { loadCatalog(origin) }.onSuccess { published ->
                catalog.value = published
                // A model without a display name adds nothing, so an earlier name for that id
                // stays.
                published.forEach { model -> model.displayName?.let { modelNames[model.id] = it } }
            }.onFailure { jobMessage.value = it.message ?: "Model list failed" }
        }
    }
    LaunchedEffect(origin) { loadCatalogue() }
    Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Server models (${catalog.value.size})", style = MaterialTheme.typography.titleMedium)
            OutlinedButton(onClick = loadCatalogue) { Text("Reload") }
        }
        if (jobMessage.value.isNotBlank()) Text(jobMessage.value)
        LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
            items(catalog.value.size) { index ->
                val published = catalog.value[index]
                Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Column(Modifier.weight(1f)) {
                        Text(published.displayName ?: compactModelId(published.id))
                        Text("Captured ${ClientLog.formatTimestamp(published.captureTimeMs)}")
                    }
                    Button(onClick = {
                        scope.launch {
                            val target = File(modelsDirectory, "${published.id}.spz")
                            offMain { downloadPublishedModel(origin, published, target) }.onSuccess {
                                published.displayName?.let { modelNames[published.id] = it }
                                modelRevision.intValue = modelRevision.intValue + 1
                                jobMessage.value = "Downloaded • ${compactModelId(published.id)} • ${target.length() / 1024} KiB"
                            }.onFailure { jobMessage.value = "Download failed: ${it.message}" }
                        }
                    }) { Text("Download") }
                }
            }
        }
        Text("Downloaded models (${models.size})", style = MaterialTheme.typography.titleMedium)
        // View hands the absolute path to SplatViewerActivity under its MODEL_PATH extra. Refresh
        // passes the file name without .spz as the model id, which matches how both download paths
        // name their files.
        val modelContent = ModelItemContent(
            models,
            modelNames,
            { model ->
                context.startActivity(
                    Intent(context, SplatViewerActivity::class.java)
                        .putExtra(SplatViewerActivity.MODEL_PATH, model.absolutePath),
                )
            },
            { model ->
                scope.launch { refreshModel(model.nameWithoutExtension, jobMessage, origin, model, modelRevision) }
            },
            { model ->
                model.delete()
                // As with saved captures, the bump makes the list re-read the directory.
                modelRevision.intValue = modelRevision.intValue + 1
            },
            nowMs,
        )
        // This list and the catalogue list above each take weight(1f), so they split the leftover
        // height equally.
        LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
            items(
                models.size,
                key = ModelItemsKeyLookup({ it.name }, models),
                contentType = ModelItemsContentType(ModelItemsContentTypeDefault, models),
            ) { index -> with(modelContent) { invoke(index) } }
        }
    }
}

/**
 * One saved capture row. The label shows the compacted file name, whole KiB and age, e.g.
 * "3f2a9c1e…5678 • 2048 KiB • saved 5 min ago". Send follows canSendSavedJob, while Share and
 * Delete are always enabled.
 */
@Composable
internal fun SavedJobCard(
    file: File,
    nowMs: Long,
    canSendSavedJob: Boolean,
    onSendSavedJob: (File) -> Unit,
    onShareSavedJob: (File) -> Unit,
    onDeleteSavedJob: (File) -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Text("${compactModelId(file.nameWithoutExtension)} • ${file.length() / 1024} KiB • saved ${age(nowMs, file.lastModified())}")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { onSendSavedJob(file) }, enabled = canSendSavedJob) { Text("Send") }
            OutlinedButton(onClick = { onShareSavedJob(file) }) { Text("Share") }
            OutlinedButton(onClick = { onDeleteSavedJob(file) }) { Text("Delete") }
        }
    }
}

/**
 * One downloaded model row: the display name, or the compacted id when there is none, then the id,
 * size and age. All three buttons stay enabled and hand the file back to the caller.
 */
@Composable
internal fun ModelCard(
    file: File,
    displayName: String?,
    nowMs: Long,
    onViewModel: (File) -> Unit,
    onRefreshModel: (File) -> Unit,
    onDeleteModel: (File) -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Text(displayName ?: compactModelId(file.nameWithoutExtension))
        Text("${compactModelId(file.nameWithoutExtension)} • ${file.length() / 1024} KiB • updated ${age(nowMs, file.lastModified())}")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { onViewModel(file) }) { Text("View") }
            OutlinedButton(onClick = { onRefreshModel(file) }) { Text("Refresh") }
            OutlinedButton(onClick = { onDeleteModel(file) }) { Text("Delete") }
        }
    }
}

/** Age of a file relative to the screen's clock, e.g. "just now", "5 min ago", "3 h ago", "2 d ago". */
private fun age(nowMs: Long, thenMs: Long): String {
    // A future timestamp clamps to zero and reads "just now". Minutes are whole, and every unit is
    // truncated: e.g. 7,500,000 ms is 125 min, and 125 / 60 gives "2 h ago".
    val minutes = (nowMs - thenMs).coerceAtLeast(0L) / 60_000L
    return when {
        minutes < 1L -> "just now"
        minutes < 60L -> "$minutes min ago"
        minutes < 24L * 60L -> "${minutes / 60L} h ago"
        else -> "${minutes / (24L * 60L)} d ago"
    }
}

/** Runs a server call on Dispatchers.IO; failures come back as the Result, cancellation is passed on. */
private suspend fun <T> offMain(call: suspend () -> T): Result<T> =
    try {
        Result.success(withContext(Dispatchers.IO) { call() })
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // Only Exception is caught; an Error still propagates to the caller.
        Result.failure(error)
    }
