/*
 * Hosts a splat viewer whose model comes from an intent path or a picked document.
 * SplatViewerScreen decodes that model on Dispatchers.Default and frames it with frameSplatScene.
 * It then builds a SplatCameraController, an AdaptiveQuality and an ShSplatNode, all keyed on the
 * decoded cloud. Each SceneView frame advances the controller, writes camera position and matrices
 * into FrameState for the node to read, applies view quality and exposure, and refreshes timing
 * text. A pointer overlay routes touches to handleTouchGesture, and refocusAt with raySpherePoint
 * move the orbit target to a tapped point.
 */
package dev.zenmevan.capture

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import android.app.ActivityManager
import android.content.Context
import android.os.PowerManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import com.google.android.filament.Camera
import com.google.android.filament.ColorGrading
import com.google.android.filament.Engine
import com.google.android.filament.ToneMapper
import com.google.android.filament.View
import dev.zenmevan.capture.splat.ShSplatBuffers
import dev.zenmevan.capture.splat.ShSplatNode
import dev.zenmevan.capture.splat.SplatDecoding
import dev.zenmevan.capture.splat.toSplatCloud
import dev.romainguy.kotlin.math.Float3
import io.github.sceneview.SceneView
import io.github.sceneview.collision.Ray
import io.github.sceneview.node.CameraNode
import io.github.sceneview.rememberCameraNode
import io.github.sceneview.rememberEngine
import io.github.sceneview.rememberMaterialLoader
import io.github.sceneview.rememberScene
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.collections.ArrayDeque
import kotlin.jvm.internal.Ref
import kotlin.math.sqrt

/**
 * Standalone splat-viewer activity.
 *
 * Launch with the [MODEL_PATH] intent extra.
 */
class SplatViewerActivity : ComponentActivity() {

    /**
     * The intent extra key under which a launcher passes the model's file path.
     */
    companion object {
        const val MODEL_PATH = "model_path"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // statusText lives in the activity's composition. The screen pushes each status change up
        // through onStatusChanged, and the overlay shows it.
        setContent {
            var statusText by remember { mutableStateOf("Loading…") }

            Box(modifier = Modifier.fillMaxSize()) {
                // A missing extra yields a null path, and the screen then waits for a picked file.
                SplatViewerScreen(
                    modelPath = intent.getStringExtra(MODEL_PATH),
                    onStatusChanged = { text -> statusText = text },
                )

                // Declared after the screen inside the same Box, so it draws on top of it.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .fillMaxWidth()
                        .background(Color.Black.copy(alpha = 0.5f))
                        .padding(8.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = statusText,
                        color = Color.White,
                        fontSize = 12.sp,
                        fontFamily = FontFamily.Monospace,
                    )
                }
            }
        }
    }
}

/**
 * The SharedPreferences file that keeps the exposure and sigma slider values across launches.
 */
private const val VIEWER_PREFERENCES = "splat_viewer"

private const val EXPOSURE_PREFERENCE = "exposure_ev"
private const val SIGMA_PREFERENCE = "half_extent_sigma"
private const val VIEWER_HUD_ALPHA = 0.76f

/**
 * Opens a version-4 SPZ model, decodes it off the main thread and renders it with
 * adjustable anisotropy, SH, debug view, splat sigma and exposure. Opens [modelPath] when given
 * and reports its status text through [onStatusChanged].
 */
@Composable
internal fun SplatViewerScreen(modelPath: String?, onStatusChanged: (String) -> Unit) {
    val context = LocalContext.current
    // Remembered so every recomposition uses the same preferences object.
    val preferences = remember { context.getSharedPreferences(VIEWER_PREFERENCES, Context.MODE_PRIVATE) }

    var decoded by remember { mutableStateOf<SplatDecoding.Decoded?>(null) }
    // The State object itself is kept so it can be handed to decodeSplatFile. status below is a
    // delegate over the same state.
    val statusState = remember { mutableStateOf("Open a version-4 SPZ model") }
    var status by statusState
    // Forwards each new status value to the caller; an unchanged value does not restart the
    // effect.
    LaunchedEffect(status) { onStatusChanged(status) }
    var pending by remember { mutableStateOf<String?>(null) }
    // Counts picks: each pick reuses one cache path, so this key is what starts its decode.
    var picks by remember { mutableIntStateOf(0) }
    // A rolling window of frame timestamps in nanoseconds, capped at 240 in onFrame.
    val frameTimes = remember { ArrayDeque<Long>(240) }
    var timing by remember { mutableStateOf("") }
    var runtime by remember { mutableStateOf("") }
    // rememberSaveable keeps the panel open or closed across configuration changes.
    var showControls by rememberSaveable { mutableStateOf(false) }
    // Shared between the thermal listener, which sets it, and the quality lambda, which reads it
    // every frame.
    val thermal = remember { AtomicInteger(0) }

    DisposableEffect(Unit) {
        val powerManager = context.getSystemService(PowerManager::class.java)
        val listener = PowerManager.OnThermalStatusChangedListener { thermalStatus ->
            thermal.set(thermalStatus)
        }
        // Without a PowerManager no listener is added and thermal stays 0. The current status is
        // read at once so quality starts from the present level rather than waiting for a change.
        if (powerManager != null) {
            powerManager.addThermalStatusListener(listener)
            thermal.set(powerManager.currentThermalStatus)
        }
        // Receives the manager, which may be null, and the listener as the effect's disposal
        // result.
        ThermalListenerDisposable(powerManager, listener)
    }

    // OpenDocument returns a content URI, not a file path, so the picked document is copied into
    // the cache below.
    val pickFile = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri ->
        if (uri != null) {
            // Copy the picked document into the cache so it can be decoded from a file path.
            val result = runCatching {
                // A fixed name means each pick overwrites the same file and pending can keep the
                // same string. That is why picks++ is needed to restart the decode.
                val local = File(context.cacheDir, "picked.spz")
                // openInputStream can return null. checkNotNull turns that into an exception that
                // runCatching captures, and its message ends up in the status text.
                val input = checkNotNull(context.contentResolver.openInputStream(uri)) {
                    "could not open the selected file"
                }
                input.use { source ->
                    local.outputStream().use { output -> source.copyTo(output) }
                }
                local.absolutePath
            }
            // On failure pending becomes null, so the decode effect returns at once even though
            // picks still changes.
            result.exceptionOrNull()?.let { status = "Open failed: ${it.message}" }
            pending = result.getOrNull()
            picks++
        }
    }

    // Open the model path passed in by the activity, if any.
    LaunchedEffect(modelPath) {
        // A null modelPath leaves pending as it is.
        modelPath?.let { pending = it }
    }

    // Decode off the main thread whenever a new path is pending or a file is picked.
    LaunchedEffect(pending, picks) {
        // A change to either key cancels the running decode before a new one starts.
        val path = pending ?: return@LaunchedEffect
        status = "Decoding…"

        // runCatching would also capture coroutine cancellation, so the failure branch must tell
        // it apart from a real error.
        runCatching { withContext(Dispatchers.Default) { decodeSplatFile(path, statusState) } }
            .onSuccess { result ->
                decoded = result
                status = "${result.count} splats • SPZ v4 • SH=${result.sh != null} • Vulkan 1.1=${SpzNative.hasVulkan11()}"
            }
            .onFailure { cause ->
                if (cause is CancellationException) {
                    // Rethrown so a superseded decode ends as cancelled instead of overwriting
                    // status with "Decode failed".
                    throw cause
                }
                status = "Decode failed: ${cause.message}"
            }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.Black.copy(alpha = VIEWER_HUD_ALPHA))
                .statusBarsPadding(),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 6.dp),
            ) {
                OutlinedButton(
                    onClick = { showControls = !showControls },
                    modifier = Modifier.heightIn(min = 48.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
                ) {
                    Text(if (showControls) "Hide controls  ▲" else "Show controls  ▼")
                }
                // Shows the status line until the first timing report exists, then shows timing
                // and runtime instead.
                Text(
                    text = if (timing.isEmpty()) status else "$timing • $runtime",
                    color = Color.White,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    modifier = Modifier.weight(1f).padding(start = 12.dp),
                )
            }
            if (showControls) {
                Row(
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Offers both the generic binary type and the wildcard so files with no
                    // recognised type can still be chosen.
                    Button(onClick = { pickFile.launch(arrayOf("application/octet-stream", "*/*")) }) {
                        Text("Open SPZ")
                    }
                    Text(
                        text = status,
                        color = Color.White,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                        modifier = Modifier.weight(1f),
                    )
                }
                Row(
                    modifier = Modifier.padding(horizontal = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // runtime stays empty until the first 15-frame report is built in onFrame.
                    if (runtime.isNotEmpty()) {
                        Text(runtime, color = Color.White.copy(alpha = 0.72f))
                    }
                }
            }
        }

        val current = decoded
        // Rebuilt only when a new decode result arrives. Most state below is keyed on cloud, so a
        // new model resets the controller, quality, settings, FrameState and node.
        val cloud = remember(current) { current?.toSplatCloud() }
        if (current != null && cloud != null) {
            val engine = rememberEngine()
            val materialLoader = rememberMaterialLoader(engine)
            val cameraNode = rememberCameraNode(engine)
            val scene = rememberScene(engine)

            // Both the initial camera and the refocus sphere come from this framing: center and
            // radius are passed on to gesture handling.
            val framing = remember(current) { frameSplatScene(current.positions, current.scales) }
            val center = Float3(framing.centerX, framing.centerY, framing.centerZ)
            val radius = framing.radius
            val controller = remember(cloud) {
                SplatCameraController(
                    center,
                    framing.distance,
                    framing.azimuth,
                    framing.elevation,
                    framing.worldUpY,
                ).apply {
                    // Scales the zoom limit with the scene size but never lets it go below 1e-6.
                    // Radius 2 gives 2e-6, while radius 0.5 would give 5e-7 and is raised to 1e-6.
                    minDistance = (1e-6f * radius).coerceAtLeast(1e-6f)
                }
            }
            val quality = remember(cloud) {
                val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                val totalMem = if (activityManager != null) {
                    val info = ActivityManager.MemoryInfo()
                    activityManager.getMemoryInfo(info)
                    info.totalMem
                } else {
                    // Falls back to 4 GiB of total memory when the ActivityManager service is
                    // unavailable.
                    4L * 1024 * 1024 * 1024
                }
                // The initial quality level comes from total memory, and the lambda lets quality
                // read the latest thermal status each time.
                AdaptiveQuality(AdaptiveQuality.initialIndex(totalMem)) { thermal.get() }
            }
            var exposure by remember(cloud) {
                // The stored value is clamped into the slider's -4..4 range.
                mutableFloatStateOf(preferences.getFloat(EXPOSURE_PREFERENCE, 0f).coerceIn(-4f, 4f))
            }
            val frame = remember(cloud) { FrameState() }
            // A 48 dp distance in pixels, handed to the gesture handler as its tap tolerance.
            val tapPx = with(LocalDensity.current) { 48.dp.toPx() }
            var shEnabled by remember(cloud) { mutableStateOf(true) }
            var anisotropic by remember(cloud) { mutableStateOf(true) }
            var debugMode by remember(cloud) { mutableIntStateOf(0) }
            var sigma by remember(cloud) {
                // The stored value is clamped into the slider's 1.5..3 range.
                mutableFloatStateOf(preferences.getFloat(SIGMA_PREFERENCE, ShSplatBuffers.DEFAULT_SIGMA).coerceIn(1.5f, 3f))
            }
            val materialResult = remember(materialLoader) {
                // Created once per material loader, and the Result keeps a load failure for
                // reporting instead of throwing.
                runCatching { materialLoader.createMaterial("materials/sh_splat.filamat") }
            }
            var nodeError by remember(cloud) { mutableStateOf<String?>(null) }
            // A material error takes precedence over a node error in the message shown.
            val renderError = materialResult.exceptionOrNull()?.let { "material: ${it.message}" } ?: nodeError
            // Any render error drops the material so no splat node is built.
            val material = if (renderError == null) materialResult.getOrNull() else null
            val shNodeState = remember(cloud) { mutableStateOf<ShSplatNode?>(null) }
            var shNode by shNodeState

            // Re-runs when the cloud or material changes. The lambdas read FrameState fields that
            // onFrame writes each frame. If construction fails, nodeError makes renderError
            // non-null, material becomes null, and the re-run leaves shNode null.
            DisposableEffect(cloud, material) {
                var node: ShSplatNode? = null
                if (material != null) {
                    node = runCatching {
                        ShSplatNode(
                            materialLoader,
                            material,
                            scene,
                            cloud,
                            current.sh,
                            { frame.cameraPosition },
                            { frame.viewProjection },
                            { frame.cameraProjection },
                        )
                    }.onFailure { nodeError = "node: ${it.message}" }
                        .getOrNull()
                }
                // Publishing the node restarts the setting effects below, so a freshly built node
                // gets the current toggle and slider values.
                shNode = node
                ShNodeDisposable(node, shNodeState)
            }

            LaunchedEffect(shNode, shEnabled) {
                // Each of these effects is keyed on the node as well as the setting, so both a new
                // node and a changed setting push the value.
                shNode?.shEnabled = if (shEnabled) 1f else 0f
            }
            LaunchedEffect(shNode, anisotropic) {
                shNode?.anisotropic = if (anisotropic) 1f else 0f
            }
            LaunchedEffect(shNode, sigma) {
                shNode?.halfExtentSigma = sigma
            }
            LaunchedEffect(shNode, debugMode) {
                shNode?.debugMode = debugMode.toFloat()
            }

            if (showControls) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.Black.copy(alpha = VIEWER_HUD_ALPHA))
                        .padding(horizontal = 12.dp),
                ) {
                    Text("Aniso", color = Color.White)
                    Switch(checked = anisotropic, onCheckedChange = { anisotropic = it })
                    Text("SH", color = Color.White, modifier = Modifier.padding(start = 12.dp))
                    // Disabled when the decoded model carries no SH data.
                    Switch(
                        checked = shEnabled,
                        onCheckedChange = { shEnabled = it },
                        enabled = current.sh != null,
                    )
                }
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.Black.copy(alpha = VIEWER_HUD_ALPHA))
                        .padding(horizontal = 12.dp),
                ) {
                    // The button index becomes the node's debugMode value: 0 Off, 1 Batch, 2
                    // Order, 3 Row.
                    listOf("Off", "Batch", "Order", "Row").forEachIndexed { index, label ->
                        TextButton(onClick = { debugMode = index }) {
                            Text(label, color = if (debugMode == index) Color.Yellow else Color.White)
                        }
                    }
                }
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.Black.copy(alpha = VIEWER_HUD_ALPHA))
                        .padding(horizontal = 12.dp),
                ) {
                    Text("σ %.1f".format(sigma), color = Color.White)
                    // 14 steps across 1.5..3 give 16 positions 0.1 apart. Each change is saved to
                    // preferences as it happens.
                    Slider(
                        value = sigma,
                        onValueChange = {
                            sigma = it
                            preferences.edit().putFloat(SIGMA_PREFERENCE, it).apply()
                        },
                        modifier = Modifier.weight(1f).padding(start = 8.dp),
                        valueRange = 1.5f..3f,
                        steps = 14,
                    )
                }
            }
            renderError?.let { error ->
                Text(
                    text = "Render unavailable: $error",
                    color = Color.White,
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.Black.copy(alpha = VIEWER_HUD_ALPHA))
                        .padding(horizontal = 12.dp),
                )
            }
            if (showControls) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.Black.copy(alpha = VIEWER_HUD_ALPHA))
                        .padding(horizontal = 12.dp),
                ) {
                    Text("Exp", color = Color.White, modifier = Modifier.padding(end = 8.dp))
                    // 79 steps across -4..4 give 81 positions 0.1 EV apart. Each change is saved
                    // as it happens.
                    Slider(
                        value = exposure,
                        onValueChange = {
                            exposure = it
                            preferences.edit().putFloat(EXPOSURE_PREFERENCE, it).apply()
                        },
                        modifier = Modifier.weight(1f).padding(end = 8.dp),
                        valueRange = -4f..4f,
                        steps = 79,
                    )
                }
            }

            // Takes all the height left after the HUD rows.
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                // Each frame, in order: compute dt (0.016 s on the first frame), refresh the
                // projection, advance the controller, and store camera data for the node. It then
                // lets the node run, applies view settings, feeds quality and updates the timing
                // text.
                SceneView(
                    modifier = Modifier.fillMaxSize(),
                    engine = engine,
                    materialLoader = materialLoader,
                    scene = scene,
                    cameraNode = cameraNode,
                    onFrame = { frameTimeNanos ->
                        val dt = if (frame.lastNs == 0L) 0.016f else (frameTimeNanos - frame.lastNs) / 1e9f
                        frame.lastNs = frameTimeNanos
                        frame.frames += 1

                        // Re-apply the projection whenever the viewport size changes.
                        cameraNode.viewport?.takeIf { it.width > 0 && it.height > 0 }?.let { viewport ->
                            if (viewport.width != frame.projectionWidth || viewport.height != frame.projectionHeight) {
                                // The 75° field of view is applied to the longer side: horizontal
                                // in landscape, vertical in portrait. The stored size stops this
                                // from being reapplied every frame.
                                cameraNode.setProjection(
                                    fovInDegrees = SPLAT_VIEW_FOV_DEGREES,
                                    direction = if (viewport.width > viewport.height) {
                                        Camera.Fov.HORIZONTAL
                                    } else {
                                        Camera.Fov.VERTICAL
                                    },
                                )
                                frame.projectionWidth = viewport.width
                                frame.projectionHeight = viewport.height
                            }
                        }

                        controller.update(dt, cameraNode)
                        frame.cameraPosition = cameraNode.worldPosition
                        (cameraNode.projectionTransform * cameraNode.viewTransform)
                            .toFloatArrayColumn()
                            .copyInto(frame.viewProjection)
                        // Focal lengths in pixels followed by their inverse projection terms.
                        val projection = cameraNode.projectionTransform
                        val viewport = cameraNode.viewport
                        if (projection.x.x != 0f && projection.y.y != 0f && viewport != null) {
                            // A focal length in pixels is the projection scale times half the
                            // viewport size. At 75° vertical, y.y ≈ 1.303, so a 2000 px tall view
                            // gives about 1303 px. A zero scale skips the update and keeps the
                            // previous values.
                            frame.cameraProjection[0] = projection.x.x * viewport.width * 0.5f
                            frame.cameraProjection[1] = projection.y.y * viewport.height * 0.5f
                            frame.cameraProjection[2] = 1f / projection.x.x
                            frame.cameraProjection[3] = 1f / projection.y.y
                        }
                        shNode?.onFrame(frameTimeNanos)

                        cameraNode.view?.let { view ->
                            if (!frame.qualityApplied) {
                                // Runs once per FrameState, which means once per loaded cloud.
                                configureView(view)
                                applyQuality(view, quality.renderScale, quality.msaa)
                                frame.qualityApplied = true
                            }
                            // Only rebuilds colour grading when the slider value differs from the
                            // last one applied.
                            if (exposure != frame.appliedEv) {
                                frame.grading = applyExposure(engine, view, exposure, frame.grading)
                                frame.appliedEv = exposure
                            }
                        }
                        quality.observe(dt * 1000f)
                        if (quality.tick()) {
                            // Reapplies resolution scale and MSAA only when tick() reports a
                            // change.
                            cameraNode.view?.let { applyQuality(it, quality.renderScale, quality.msaa) }
                        }

                        frameTimes.addLast(frameTimeNanos)
                        if (frameTimes.size > 240) {
                            // Keeps the newest 240 timestamps.
                            frameTimes.removeFirst()
                        }
                        if (frame.frames % 15 == 0) {
                            // Reports every 15 frames, but timing needs at least 120 timestamps,
                            // which is 119 intervals.
                            if (frameTimes.size >= 120) {
                                // Intervals between consecutive frames in milliseconds, sorted for
                                // the percentile lookups.
                                val intervals = frameTimes.zipWithNext { older, newer -> (newer - older) / 1e6f }.sorted()
                                // For an even count this takes the upper middle: 240 timestamps
                                // give 239 intervals and index 119.
                                val median = intervals[intervals.size / 2]
                                // With 239 intervals, 239 × 0.95 = 227.05 gives index 227. The
                                // clamp keeps small counts inside the list.
                                val p95 = intervals[(intervals.size * 0.95).toInt().coerceAtMost(intervals.lastIndex)]
                                timing = "median %.1f ms • p95 %.1f ms".format(median, p95)
                            }
                            val qualityText = "scale %.2f • MSAA %d • EV%+.1f".format(
                                quality.renderScale,
                                quality.msaa,
                                exposure,
                            )
                            // Adds the node's culled-batch counts only once a node exists.
                            val cullText = shNode?.let { " • cull ${it.culledBatches}/${it.batchCount}" } ?: ""
                            runtime = qualityText + cullText +
                                (if (quality.thermal > 0) " • thermal ${quality.thermal}" else "")
                        }
                    },
                )
                // A transparent layer over the scene that receives touches. It is keyed on the
                // controller, so a new model restarts the gesture loop.
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .pointerInput(controller) {
                            // One finger orbits, two pan and zoom; a double tap refocuses the
                            // orbit on the tapped point.
                            val lastTapMs = Ref.LongRef()
                            // The Ref holders survive between gestures within one pointerInput
                            // block, letting a tap compare itself with the previous tap.
                            val lastTapX = Ref.FloatRef()
                            val lastTapY = Ref.FloatRef()
                            awaitEachGesture {
                                // Passes the framing centre and radius, not the controller's
                                // current target, as the sphere used for refocusing.
                                handleTouchGesture(controller, tapPx, lastTapMs, lastTapX, lastTapY, cameraNode, center, radius)
                            }
                        },
                )
            }
        } else {
            // An empty placeholder that keeps the HUD at the top while no model is shown.
            Box(modifier = Modifier.weight(1f).fillMaxWidth())
        }
    }
}

/**
 * Turns off ambient occlusion and bloom on the view.
 */
private fun configureView(view: View) {
    // Each options object is read, changed and assigned back; the assignment is what applies it to
    // the view.
    view.ambientOcclusionOptions = view.ambientOcclusionOptions.apply { enabled = false }
    view.bloomOptions = view.bloomOptions.apply { enabled = false }
}

private fun applyQuality(
    view: View,
    downscale: Float,
    msaaSamples: Int,
) {
    // Equal min and max scale fix the render resolution at downscale instead of letting it vary,
    // and homogeneous scaling keeps both axes equal.
    view.dynamicResolutionOptions = View.DynamicResolutionOptions().apply {
        enabled = true
        minScale = downscale
        maxScale = downscale
        homogeneousScaling = true
        quality = View.QualityLevel.MEDIUM
        sharpness = 0.0f
    }

    view.multiSampleAntiAliasingOptions =
        View.MultiSampleAntiAliasingOptions().apply {
            // One sample or fewer turns MSAA off.
            enabled = msaaSamples > 1
            sampleCount = msaaSamples
            customResolve = false
        }
}

private fun applyExposure(
    engine: Engine,
    view: View,
    exposureEv: Float,
    previous: ColorGrading?,
): ColorGrading {
    // Builds a new grading each call. The old one is destroyed only after the view has switched to
    // the new one, so the view never points at a destroyed object.
    val colorGrading = ColorGrading.Builder()
        .toneMapper(ToneMapper.Filmic())
        .exposure(exposureEv)
        .build(engine)
    view.colorGrading = colorGrading
    // Skips destruction when there is no previous grading or the engine no longer holds it as
    // valid.
    if (previous != null && engine.isValidColorGrading(previous)) {
        engine.destroyColorGrading(previous)
    }
    return colorGrading
}

/**
 * Moves the orbit target to the tapped point: the first hit of [CameraNode.hitTest], or else
 * the point that [raySpherePoint] finds for the tap ray against the bounding sphere.
 */
internal fun refocusAt(
    cameraNode: CameraNode,
    screenX: Float,
    screenY: Float,
    target: Float3,
    radius: Float,
    controller: SplatCameraController,
) {
    // Errors and empty hit lists both fall back to intersecting the tap ray with the bounding
    // sphere.
    val hit = runCatching { cameraNode.hitTest(screenX, screenY) }.getOrNull()?.firstOrNull()
    val point = hit?.worldPosition ?: runCatching {
        raySpherePoint(cameraNode.screenPointToRay(screenX, screenY), target, radius)
    }.getOrNull()
    // With no point found, the target is left where it is.
    point?.let(controller::animateTargetTo)
}

/**
 * Returns the nearest front hit of [ray] against a sphere centered at [center] with [radius].
 * If the ray misses the sphere, the ray's point closest to [center] is used instead. Returns
 * null for a degenerate ray or when the chosen point lies behind the ray origin.
 */
private fun raySpherePoint(ray: Ray, center: Float3, radius: Float): Float3? {
    // The direction is end minus origin and is not normalised, so a below is its squared length
    // and t is measured in those units.
    val origin = ray.getPoint(0f)
    val end = ray.getPoint(1f)
    val dx = end.x - origin.x
    val dy = end.y - origin.y
    val dz = end.z - origin.z
    val ox = origin.x - center.x
    val oy = origin.y - center.y
    val oz = origin.z - center.z
    val a = dx * dx + dy * dy + dz * dz
    if (a == 0f) return null
    // b is half the usual linear term, so the discriminant is b² − ac and the roots are (−b ±
    // √disc)/a.
    val b = dx * ox + dy * oy + dz * oz
    val c = ox * ox + oy * oy + oz * oz - radius * radius
    val discriminant = b * b - a * c
    // On a miss, −b/a is the ray parameter closest to the centre.
    val t = if (discriminant < 0f) {
        -b / a
    } else {
        val root = sqrt(discriminant)
        val near = (-b - root) / a
        // Takes the near root when it is in front. Otherwise the origin is inside the sphere or
        // past its near side, so the far root is used. Origin (0,0,5), direction (0,0,−1) and a
        // unit sphere give a=1, b=−5, c=24, disc=1, near=4 and the point (0,0,1).
        if (near > 0f) near else (-b + root) / a
    }
    // A non-positive t would put the point at or behind the camera, so no refocus happens.
    if (t <= 0f) return null // point is behind the ray origin
    val p = ray.getPoint(t)
    return Float3(p.x, p.y, p.z)
}
