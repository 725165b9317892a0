/*
 * Hosts the app's single screen. ZenmevanCaptureScreen owns the state every destination shares,
 * restores the server URL, processing profile, telemetry flag and active job from the
 * "gaussian_capture" preferences, and hands the same MutableState objects to whichever destination
 * the bottom bar selects. ActiveJobEffect and a one-second clock run above the destination switch,
 * so job polling and card ages keep going whatever is on screen. CaptureDestination joins
 * CaptureSessionViewModel to an ArCoreCaptureView: view callbacks feed the view model, a
 * SideEffect pushes the view model's strategy and coverage back to the view, and its upload path
 * stores the new job id and server so polling picks them up.
 */
package dev.zenmevan.capture

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.PowerManager

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.isSpecified
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel

import java.io.File
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The main window: the five destinations of [AppDestination] over a bottom bar. */
@Composable
fun ZenmevanCaptureScreen() {
    val context = LocalContext.current
    val session: CaptureSessionViewModel = viewModel()
    val preferences = remember { context.getSharedPreferences("gaussian_capture", Context.MODE_PRIVATE) }
    // Stored values are read once at first composition; the Settings fields then write both this
    // state and the preferences on each change.
    val serverOrigin = remember { mutableStateOf(preferences.getString("server_origin", "") ?: "") }
    val processingProfile = remember { mutableStateOf(preferences.getString("processing_profile", "default") ?: "default") }
    val telemetry = remember {
        // Applying the stored flag to CaptureTelemetry here makes the global setting match the
        // preference before the switch is ever touched.
        mutableStateOf(preferences.getBoolean("telemetry_enabled", false).also { CaptureTelemetry.enabled = it })
    }
    val job = remember { mutableStateOf<ServerJob?>(null) }
    // Restoring the active job id and server lets ActiveJobEffect resume polling a job started in
    // an earlier session.
    val activeJobId = remember { mutableStateOf(preferences.getString("active_job_id", null)) }
    val activeJobServer = remember { mutableStateOf(preferences.getString("active_job_server", null)) }
    val jobMessage = remember { mutableStateOf("") }
    val subjectMode = remember { mutableStateOf("scene") }
    // Normalised [left, top, right, bottom]; the default covers the whole preview until a drag
    // sets a box.
    val objectBox = remember { mutableStateOf(listOf(0f, 0f, 1f, 1f)) }
    // Holds the live camera view while CaptureDestination shows one; the view's release sets it
    // back to null.
    val camera = remember { mutableStateOf<ArCoreCaptureView?>(null) }
    // These counters are bumped to make the Jobs and Models lists re-read their directories; their
    // values carry no meaning beyond changing.
    val savedJobRevision = remember { mutableIntStateOf(0) }
    val modelRevision = remember { mutableIntStateOf(0) }
    val nowMs = remember { mutableLongStateOf(System.currentTimeMillis()) }
    var destination by remember { mutableStateOf(AppDestination.CAPTURE) }
    // Ticks nowMs once a second for the age labels on the saved-job and model cards, for as long
    // as the screen is composed.
    LaunchedEffect(Unit) {
        while (true) {
            nowMs.longValue = System.currentTimeMillis()
            delay(1_000L)
        }
    }
    // It is called outside the destination switch, so polling and model downloads carry on
    // whichever tab is shown.
    ActiveJobEffect(job, activeJobId, activeJobServer, jobMessage, modelRevision)

    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // Only the selected branch is composed. Switching tabs drops that destination's
                // remembered state, and leaving Capture releases the camera view through its
                // onRelease.
                when (destination) {
                    AppDestination.CAPTURE -> CaptureDestination(
                        session, preferences, serverOrigin, processingProfile, job, activeJobId, activeJobServer, jobMessage,
                        subjectMode, objectBox, camera, savedJobRevision,
                    )
                    AppDestination.JOBS -> JobsDestination(
                        serverOrigin.value, preferences, processingProfile, job, activeJobId, activeJobServer,
                        jobMessage, savedJobRevision, modelRevision, nowMs,
                    )
                    AppDestination.MODELS -> ModelsDestination(serverOrigin.value, jobMessage, modelRevision, nowMs)
                    AppDestination.LOGS -> LogsDestination()
                    // Every keystroke and toggle is written through apply, which saves in the
                    // background.
                    AppDestination.SETTINGS -> Column(Modifier.padding(12.dp)) {
                        OutlinedTextField(
                            value = serverOrigin.value,
                            onValueChange = {
                                serverOrigin.value = it
                                preferences.edit().putString("server_origin", it).apply()
                            },
                            label = { Text("Server URL") },
                            singleLine = true,
                        )
                        OutlinedTextField(
                            value = processingProfile.value,
                            onValueChange = {
                                processingProfile.value = it
                                preferences.edit().putString("processing_profile", it).apply()
                            },
                            label = { Text("Processing profile") },
                            singleLine = true,
                        )
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("Capture telemetry")
                            Switch(
                                checked = telemetry.value,
                                onCheckedChange = {
                                    telemetry.value = it
                                    CaptureTelemetry.enabled = it
                                    preferences.edit().putBoolean("telemetry_enabled", it).apply()
                                },
                            )
                        }
                    }
                }
            }
            NavigationBar {
                // Bar items follow the declaration order of AppDestination.
                AppDestination.entries.forEach { entry ->
                    NavigationBarItem(
                        selected = destination == entry,
                        onClick = { destination = entry },
                        icon = { Text(entry.symbol) },
                        label = { Text(entry.label) },
                    )
                }
            }
        }
    }
}

/**
 * Camera tab: strategy and subject pickers, the preview with its overlays, and either live capture
 * controls or the review panel. Its coroutine scope comes from rememberCoroutineScope and belongs
 * to this composition, so an upload or save started here is cancelled if the user leaves Capture
 * before it finishes.
 */
@Composable
private fun CaptureDestination(
    session: CaptureSessionViewModel,
    preferences: SharedPreferences,
    serverOrigin: MutableState<String>,
    processingProfile: MutableState<String>,
    job: MutableState<ServerJob?>,
    activeJobId: MutableState<String?>,
    activeJobServer: MutableState<String?>,
    jobMessage: MutableState<String>,
    subjectMode: MutableState<String>,
    objectBox: MutableState<List<Float>>,
    camera: MutableState<ArCoreCaptureView?>,
    savedJobRevision: MutableIntState,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // ui is the view model's state flow. Each emission recomposes this destination and reruns the
    // SideEffect below.
    val ui by session.ui.collectAsState()
    val focusStatus = remember { mutableStateOf("") }
    // Seeded from the current grant, so a user who already granted access sees the preview at
    // once; the launcher callback updates it after a prompt.
    var cameraGranted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED,
        )
    }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { cameraGranted = it }
    // Asks once on first composition; after a refusal, the Allow camera button can ask again.
    LaunchedEffect(Unit) { if (!cameraGranted) permission.launch(Manifest.permission.CAMERA) }
    // The view follows the view model's strategy, coverage and automatic flag.
    SideEffect {
        // While no view exists, nothing is pushed.
        camera.value?.let { view ->
            view.setCaptureStrategy(ui.strategy, session.lastAcceptedObservation())
            view.setCoverageSnapshot(ui.feedback.coverage)
            view.setAutomaticCaptureEnabled(ui.automaticRunning)
        }
    }

    fun upload() {
        scope.launch {
            val origin = serverOrigin.value
            // Thermal status is sampled once, when the upload starts, and sent with the capture.
            val thermalStatus = (context.getSystemService(Context.POWER_SERVICE) as PowerManager).currentThermalStatus
            // The view model moves to packaging and then to uploading before submitCapture runs on
            // IO with the current package.
            session.beginPackaging()
            session.beginUpload()
            runCatching {
                withContext(Dispatchers.IO) {
                    submitCapture(
                        session.currentPackage(), subjectMode.value, thermalStatus, origin, objectBox, camera, processingProfile,
                    )
                }
            }.onSuccess { submitted ->
                ClientLog.info("capture_submitted", "server=$origin job=${submitted.id} status=${submitted.status}")
                job.value = submitted
                jobMessage.value = "Upload complete; processing queued"
                // Setting the id and server re-keys ActiveJobEffect, which starts polling the new
                // job; persisting them lets polling resume after a restart.
                activeJobId.value = submitted.id
                activeJobServer.value = origin
                preferences.edit()
                    .putString("active_job_id", submitted.id)
                    .putString("active_job_server", origin)
                    .apply()
                session.submitted()
            }.onFailure { error ->
                ClientLog.error("capture_submit_failed", "server=$origin", error)
                session.failure("Upload failed: ${error.message}")
            }
        }
    }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.horizontalScroll(rememberScrollState())) {
            // The bold profile is the one whose key matches the current strategy; tapping another
            // profile goes through the view model.
            CaptureStrategyRegistry.profiles.forEach { profile ->
                TextButton(onClick = { session.handleSelectStrategy(profile) }) {
                    Text(
                        profile.label,
                        fontWeight = if (profile.key == ui.strategy.key) FontWeight.Bold else FontWeight.Normal,
                    )
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Subject: ${subjectMode.value}")
            TextButton(onClick = { subjectMode.value = "scene" }) { Text("Scene") }
            TextButton(onClick = { subjectMode.value = "object" }) { Text("Object") }
        }
        // Layers stack in declaration order: the preview or the permission prompt, the point dots,
        // the object box, then the mini-map on top.
        Box(Modifier.weight(1f).fillMaxWidth().background(Color.Black)) {
            if (cameraGranted) {
                // The factory registers the new view in camera and routes tracking, frames,
                // observations, errors and target requests into the view model. onRelease shuts
                // the view down and clears camera only if it still holds this view, so a newer
                // view stored there is not wiped.
                AndroidView(
                    factory = { viewContext ->
                        ArCoreCaptureView(
                            viewContext,
                            onTracking = session::tracking,
                            onFrameSaved = session::frameSavedAsync,
                            onObservation = session::observationAsync,
                            onSelectionDecision = session::handleSelectionDecision,
                            onFocusStatus = { focusStatus.value = it },
                            onCoverageOverlayTransition = session::handleCoverageOverlayTransition,
                            automaticCaptureTarget = session::nextTarget,
                            onError = session::reportError,
                        ).also { camera.value = it }
                    },
                    onRelease = { view ->
                        view.shutdown()
                        if (camera.value === view) camera.value = null
                    },
                    modifier = Modifier.fillMaxSize(),
                )
            } else {
                Column(Modifier.align(Alignment.Center)) {
                    Text("Camera permission required", color = Color.White)
                    Button(onClick = { permission.launch(Manifest.permission.CAMERA) }) { Text("Allow camera") }
                }
            }
            // Points are normalised to the preview, e.g. x = 0.5 on a 1080 px wide canvas draws at
            // 540 px.
            val points = ui.feedback.points
            Canvas(Modifier.matchParentSize()) {
                points.forEach { point ->
                    drawCircle(Color(0xFF2DD4BF), 3f, Offset(point.x * size.width, point.y * size.height))
                }
            }
            // In scene mode the box is hidden, but objectBox keeps its last value.
            if (subjectMode.value == "object") ObjectBox(objectBox)
            MiniMap(ui.feedback)
        }
        Column(Modifier.padding(8.dp).verticalScroll(rememberScrollState())) {
            Text(ui.message)
            Text(
                "Frames ${ui.frameCount} / ${ui.strategy.maximumAcceptedFrames} · " +
                    (if (ui.tracking) "Tracking" else "Not tracking") +
                    (if (focusStatus.value.isNotEmpty()) " · ${focusStatus.value}" else ""),
            )
            FeedbackText(ui.feedback, ui.degradedModes)
            // busy also shows the panel, whose buttons are then disabled.
            if (ui.reviewing || ui.busy) {
                ReviewPanel(
                    ui,
                    onContinue = session::continueCapture,
                    onDiscard = session::discardAndRestart,
                    onSave = {
                        scope.launch {
                            // Saves into filesDir/saved, created if missing, which is the
                            // directory JobsDestination lists.
                            saveCapture(
                                context, session, session.currentPackage(), subjectMode.value,
                                File(context.filesDir, "saved").apply { mkdirs() }, objectBox, camera, savedJobRevision,
                            )
                        }
                    },
                    onSubmit = {
                        session.recordProcessAnyway()
                        // Pending and automatic captures stop before the package is finished.
                        val view = camera.value
                        if (view != null) view.stopCaptures { upload() } else upload()
                    },
                )
            } else {
                Row {
                    Button(onClick = {
                        // Without a camera view there is no picture to take, so nothing changes.
                        val view = camera.value ?: return@Button
                        session.nextTarget()?.let { (file, imagePath) ->
                            view.requestCapture(file, imagePath)
                            session.manualCaptureStarted()
                        }
                    }) { Text("Shutter") }
                    // The auto toggle appears only for strategies marked automatic; the SideEffect
                    // passes the running flag on to the view.
                    if (ui.strategy.automatic) {
                        TextButton(onClick = { session.toggleAutomatic() }) {
                            Text(if (ui.automaticRunning) "Pause auto" else "Start auto")
                        }
                    }
                    TextButton(onClick = { camera.value?.requestRefocus() }) { Text("Refocus") }
                    TextButton(onClick = session::review) { Text("Review") }
                }
            }
        }
    }
}

/** Subject box drawn over the preview; a drag sets it, kept normalised to [left, top, right, bottom]. */
@Composable
private fun BoxScope.ObjectBox(objectBox: MutableState<List<Float>>) {
    // Drag endpoints in canvas pixels, Unspecified until set.
    val start = remember { mutableStateOf(Offset.Unspecified) }
    val end = remember { mutableStateOf(Offset.Unspecified) }
    val handler = remember { ObjectBoxDragHandler(start, end) }
    // Canvas size in pixels, needed to normalise the drag; it is zero until the first layout.
    var area by remember { mutableStateOf(IntSize.Zero) }
    // Runs whenever an endpoint or the size changes, once both points exist and the area is
    // non-zero. Taking min and max makes the box independent of drag direction, and coerceIn
    // clamps drags past the edge. For example, start (300, 800) and end (100, 200) on 1000 × 2000
    // px give [0.1, 0.1, 0.3, 0.4].
    LaunchedEffect(start.value, end.value, area) {
        if (start.value.isSpecified && end.value.isSpecified && area.width > 0 && area.height > 0) {
            val width = area.width.toFloat()
            val height = area.height.toFloat()
            objectBox.value = listOf(
                min(start.value.x, end.value.x) / width,
                min(start.value.y, end.value.y) / height,
                max(start.value.x, end.value.x) / width,
                max(start.value.y, end.value.y) / height,
            ).map { it.coerceIn(0f, 1f) }
        }
    }
    Canvas(Modifier.matchParentSize().onSizeChanged { area = it }.pointerInput(Unit, handler)) {
        // The rectangle is drawn from objectBox, not from the raw drag, so a stored box shows
        // before any drag in this composition.
        val (left, top, right, bottom) = objectBox.value
        drawRect(
            Color(0xFFFFD166),
            topLeft = Offset(left * size.width, top * size.height),
            size = Size((right - left) * size.width, (bottom - top) * size.height),
            style = Stroke(3f),
        )
    }
}

/** Top-down map of the camera trail, the captured fields of view and the current pose. */
@Composable
private fun BoxScope.MiniMap(feedback: FeedbackSnapshot) {
    // All three sets of poses feed the bounds, so the trail, the view cones and the current pose
    // all fit.
    val poses = feedback.trailPoses + feedback.fovPoses + listOfNotNull(feedback.currentPose)
    // Before the first pose arrives there is nothing to draw, so the map is left out.
    if (poses.isEmpty()) return
    Canvas(Modifier.align(Alignment.TopEnd).padding(8.dp).size(120.dp).background(Color(0x88000000))) {
        val minX = poses.minOf { it.x }
        val minZ = poses.minOf { it.z }
        // One span for both axes keeps the map's proportions, and the 0.5 floor stops a small
        // trail from being blown up to fill the box.
        val span = max(0.5f, max(poses.maxOf { it.x } - minX, poses.maxOf { it.z } - minZ))
        // The span fills 80% of the square canvas, leaving a 10% margin on each side; e.g. a
        // 2-unit span on 300 px gives 120 px per unit.
        val scale = size.width * 0.8f / span
        // World x maps to screen x and world z to screen y.
        fun at(x: Float, z: Float) = Offset(size.width * 0.1f + (x - minX) * scale, size.height * 0.1f + (z - minZ) * scale)
        feedback.trailPoses.zipWithNext { a, b -> drawLine(Color.White, at(a.x, a.z), at(b.x, b.z), 2f) }
        feedback.fovPoses.forEach { pose ->
            val half = Math.toRadians(pose.horizontalFovDegrees / 2.0).toFloat()
            listOf(-half, half).forEach { angle ->
                val dx = pose.forwardX * cos(angle) - pose.forwardZ * sin(angle)
                val dz = pose.forwardX * sin(angle) + pose.forwardZ * cos(angle)
                drawLine(Color(0xFFFFD166), at(pose.x, pose.z), at(pose.x + dx * 0.2f, pose.z + dz * 0.2f), 1f)
            }
        }
        feedback.currentPose?.let { pose ->
            drawCircle(Color(0xFF2DD4BF), 5f, at(pose.x, pose.z))
            drawLine(Color(0xFF2DD4BF), at(pose.x, pose.z), at(pose.x + pose.forwardX * 0.3f, pose.z + pose.forwardZ * 0.3f), 3f)
        }
    }
}

/**
 * Status lines under the preview; each appears only when its part of the feedback is present.
 */
@Composable
private fun FeedbackText(feedback: FeedbackSnapshot, degradedModes: List<String>) {
    feedback.stalePointCloudMs?.let { Text("Point cloud stale for $it ms") }
    // Only the modes that claim the HUD show overlap; the silent ones track it for the package alone.
    feedback.overlap?.takeIf { "overlap-status" in feedback.modeIds || "coverage-visible" in feedback.modeIds }
        ?.let { Text("Overlap ${it.state.name.lowercase()}: ${it.message}" + if (it.stale) " (stale)" else "") }
    feedback.coverageReadiness?.let { readiness ->
        Text(
            "Coverage ${percent(readiness.evidenceFraction)} evidence · ${percent(readiness.fullDirectionalFraction)} " +
                "all directions · ${percent(readiness.unknownFraction)} unknown",
        )
        readiness.actions.forEach { Text("• $it") }
    }
    feedback.imageQuality?.cue?.let { Text(it.message) }
    if (degradedModes.isNotEmpty()) Text("Degraded: ${degradedModes.joinToString()}")
}

/**
 * Truncates rather than rounds, e.g. 0.799 gives "79%"; the ReviewPanel thresholds compare the raw
 * fractions.
 */
private fun percent(value: Float) = "${(value * 100).toInt()}%"

/**
 * Review summary and actions. Each readiness row pairs its label, required level and fraction with
 * whether it meets its threshold, and every button is disabled while busy.
 */
@Composable
private fun ReviewPanel(
    ui: CaptureUiState,
    onContinue: () -> Unit,
    onDiscard: () -> Unit,
    onSave: () -> Unit,
    onSubmit: () -> Unit,
) {
    val readiness = ui.feedback.coverageReadiness
    Text("Review: ${ui.frameCount} frames")
    // Known geometry is shown as 1 − unknown, so its 75% target is the same test as unknown ≤ 25%.
    readiness?.let {
        // Weakest fraction first.
        listOf(
            Triple("Evidence", "80%", it.evidenceFraction) to (it.evidenceFraction >= 0.8f),
            Triple("All directions", "60%", it.fullDirectionalFraction) to (it.fullDirectionalFraction >= 0.6f),
            Triple("Known geometry", "75%", 1f - it.unknownFraction) to (it.unknownFraction <= 0.25f),
        ).sortedWith(CoverageReviewSortComparator()).forEach { (row, met) ->
            Text("${row.first}: ${percent(row.third)} (needs ${row.second}) ${if (met) "✓" else "✗"}")
        }
        it.actions.forEach { action -> Text("• $action") }
    }
    Row {
        TextButton(onClick = onContinue, enabled = !ui.busy) { Text("Continue") }
        TextButton(onClick = onDiscard, enabled = !ui.busy) { Text("Discard") }
    }
    Row {
        Button(onClick = onSave, enabled = !ui.busy) { Text("Save for later") }
        // The Process anyway label appears only for the coverage-readiness strategy when readiness
        // is missing or not ready; both labels call the same onSubmit.
        val override = ui.strategy.readinessId == "coverage-readiness" && readiness?.ready != true
        Button(onClick = onSubmit, enabled = !ui.busy) { Text(if (override) "Process anyway" else "Submit") }
    }
}

/**
 * Shows ClientLog entries as they change, with Clear and a plain-text share of
 * ClientLog.reportText through the system chooser.
 */
@Composable
private fun LogsDestination() {
    val context = LocalContext.current
    val entries by ClientLog.entries.collectAsState()
    Column(Modifier.fillMaxSize().padding(8.dp)) {
        Row {
            TextButton(onClick = { ClientLog.clearLog() }) { Text("Clear") }
            TextButton(onClick = {
                val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, ClientLog.reportText())
                context.startActivity(Intent.createChooser(send, "Share log"))
            }) { Text("Share") }
        }
        LazyColumn {
            items(entries) { entry ->
                Text("${ClientLog.formatTimestamp(entry.timestampMs)} ${entry.level.name} ${entry.event}")
                Text(entry.message)
            }
        }
    }
}
