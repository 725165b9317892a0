/*
 * Shows the ARCore camera feed in a GLSurfaceView, turns frames into pose-tagged observations and
 * saves JPEG stills with pose and intrinsics, either on request or when a selector accepts a
 * frame. ARCore and GL work runs on the renderer thread. onSurfaceCreated builds the shaders and
 * session, and onDrawFrame updates the session, draws the background and an optional coverage
 * overlay, then serves a pending manual capture and an observation request, in that order. Public
 * setters only write volatile fields or queue events. For overlap strategies, image copies are
 * made while the frame is valid, and JPEG encoding and saving move to a one-slot worker thread.
 */
package dev.zenmevan.capture

import android.app.Activity
import android.content.Context
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.media.Image
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.os.PowerManager
import android.util.Log
import com.google.ar.core.ArCoreApk
import com.google.ar.core.CameraConfigFilter
import com.google.ar.core.Config
import com.google.ar.core.Coordinates2d
import com.google.ar.core.Frame
import com.google.ar.core.Session
import com.google.ar.core.TrackingState
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Most callbacks run on the renderer thread, but for overlap candidates onObservation,
 * onFrameSaved and onError can also run on the capture-image worker. automaticCaptureTarget is
 * asked for a destination file and image path only after the selector accepts a frame; a null
 * answer skips the save.
 */
class ArCoreCaptureView(
    context: Context,
    private val onTracking: (Boolean) -> Unit,
    private val onFrameSaved: (CapturedFrame) -> Unit,
    private val onObservation: (FrameObservation) -> Unit = {},
    private val onSelectionDecision: (CaptureDecision) -> Unit = {},
    private val onFocusStatus: (String) -> Unit = {},
    private val onCoverageOverlayTransition: (CoverageOverlayTransition) -> Unit = {},
    private val automaticCaptureTarget: () -> Pair<File, String>? = { null },
    private val onError: (String) -> Unit,
) : GLSurfaceView(context), GLSurfaceView.Renderer {
    // Set in onSurfaceCreated from the chosen camera config; it keeps its initial value if session
    // creation fails before that point.
    var cameraId: String = "unknown"
        private set
    // Asks ArCoreApk afresh on every read and yields the string form of its availability result.
    val arcoreVersion: String get() = ArCoreApk.getInstance().checkAvailability(context).toString()
    // Non-null only between a successful onSurfaceCreated and shutdown; onDrawFrame returns at
    // once while it is null.
    private var session: Session? = null
    private var program = 0
    private var coverageProgram = 0
    // External OES texture name that ARCore streams the camera image into; it is passed to the
    // session in onSurfaceCreated and again before each update.
    private var texture = 0
    // Depth texture holding 16-bit millimetre depth split into two bytes per texel; it is refilled
    // each drawn overlay frame by uploadDepthImage.
    private var depthTexture = 0
    private var confidenceTexture = 0
    // GL array buffer of interleaved coverage cells, COVERAGE_FLOATS floats per cell, refilled by
    // uploadCoverageIfNeeded.
    private var coverageBuffer = 0
    // Number of cells in coverageBuffer at the last upload; zero makes drawCoverage skip drawing.
    private var coverageVertexCount = 0
    private var positionAttribute = -1
    private var textureAttribute = -1
    private var samplerUniform = -1
    // Cleared for the life of this surface when coverage setup or a coverage draw throws, so later
    // frames draw only the camera background.
    private var coverageRendererAvailable = false
    // Together with coverageUploadIntervalNs, this throttles buffer uploads: 500 ms between
    // uploads normally, 1 s under moderate or worse thermal status.
    private var lastCoverageUploadNs = 0L
    private var coverageUploadIntervalNs = 500_000_000L
    // Keeps every Nth render cell on upload; updateCoverageThermalPolicy sets it to 2 under severe
    // or critical thermal status, which halves the vertex count.
    private var coverageRenderStride = 1
    private var coverageOverlayDisabled = false
    // Timestamp of the last thermal status read, so PowerManager is queried at most once per
    // second.
    private var lastThermalCheckNs = 0L

    // Cleared by shutdown so onDrawFrame stops touching the session before the queued close runs.
    @Volatile private var active = true

    // Manual capture request written from any thread; the renderer consumes it on the first
    // tracking frame, so it waits while tracking is lost.
    @Volatile private var pending: Pair<File, String>? = null

    @Volatile private var automaticCaptureEnabled = false

    // Latest coverage snapshot from the caller; it is read for uploads, uniforms, telemetry and
    // occlusion stats on the renderer thread.
    @Volatile private var pendingCoverageSnapshot: CoverageSnapshot? = null
    private var surfaceWidth = 0
    private var surfaceHeight = 0
    // One daemon thread with a one-slot queue: a new candidate either replaces the waiting one or,
    // through DiscardOldestPolicy, pushes it out, so at most one candidate waits behind the
    // running one.
    private val imageWorker =
        ThreadPoolExecutor(
            1,
            1,
            0L,
            TimeUnit.MILLISECONDS,
            ArrayBlockingQueue(1),
            { runnable -> Thread(runnable, "capture-image").apply { isDaemon = true } },
            ThreadPoolExecutor.DiscardOldestPolicy(),
        )

    // Set from any thread and consumed by updateFocus on the next drawn frame.
    @Volatile private var refocusRequested = false
    // Frames left before updateFocus switches focus back to auto.
    private var refocusFramesRemaining = 0
    // Replaced only inside queued events, so the renderer thread never sees it change halfway
    // through a frame.
    private var strategy: CaptureStrategyProfile = CaptureStrategyRegistry.require("manual-minimal-v1")
    // Chosen by configureSession from the strategy and device support; it decides which depth
    // image copiedDepth and uploadLiveDepth read.
    private var depthSource = CoverageDepthSource.NONE
    // Set when the surface size changes; onDrawFrame then passes rotation and size to the session
    // once and clears it.
    private var displayGeometryDirty = true
    private val observationProducer = ObservationProducer()
    private var selector = PoseKeyframeSelector(strategy)

    // Written on the caller's thread so that repeated setCaptureStrategy calls with the same key
    // are dropped before anything is queued.
    @Volatile private var configuredStrategyKey = strategy.key
    private var observationRequirements = FeedbackModeHost.requirements(strategy)
    // CPU copy of the last uploaded depth and confidence bytes; it is kept only while telemetry is
    // enabled and is read by recordCoverageOcclusion.
    private var telemetryDepth: TelemetryDepth? = null
    // Time gap of the last depth image accepted by copiedDepth; -1 until one is accepted, and
    // reported as -1 ms in telemetry.
    private var lastDepthLagNs = -1L

    // Full-screen quad in triangle-strip order: bottom-left, bottom-right, top-left, top-right.
    private val vertices: FloatBuffer =
        floatBuffer(
            floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f),
        )
    // Filled each frame with the camera texture coordinates for the four quad corners, then copied
    // into the direct buffer used by drawBackground.
    private val textureCoordinateValues = FloatArray(8)
    private val textureCoordinates = floatBuffer(textureCoordinateValues)

    init {
        setEGLContextClientVersion(2)
        setRenderer(this)
        renderMode = RENDERMODE_CONTINUOUSLY
        // If the EGL context is still lost, onSurfaceCreated runs again and rebuilds the textures,
        // programs and session.
        preserveEGLContextOnPause = true
    }

    // Only stores the request; a later request replaces an unserved one, and the save happens on
    // the renderer thread with the first tracking frame.
    fun requestCapture(
        file: File,
        imagePath: String,
    ) {
        pending = file to imagePath
    }

    // Null leaves the last uploaded cells in the GL buffer, since uploadCoverageIfNeeded returns
    // early without changing coverageVertexCount.
    fun setCoverageSnapshot(snapshot: CoverageSnapshot?) {
        pendingCoverageSnapshot = snapshot
    }

    // Switching is queued onto the renderer thread so strategy, selector, requirements and session
    // config change together between frames; lastAccepted is passed to the selector's reset.
    fun setCaptureStrategy(
        profile: CaptureStrategyProfile,
        lastAccepted: FrameObservation? = null,
    ) {
        // Same-key calls return here, so the selector and observation producer keep their state
        // when a profile is set twice.
        if (configuredStrategyKey == profile.key) return
        configuredStrategyKey = profile.key
        queueEvent {
            strategy = profile
            selector.reset(profile, lastAccepted)
            observationRequirements = FeedbackModeHost.requirements(profile)
            observationProducer.reset()
            // Reconfigures depth and focus for the new profile; before a session exists,
            // onSurfaceCreated configures it with the current strategy instead.
            session?.let(::configureSession)
        }
    }

    fun setAutomaticCaptureEnabled(enabled: Boolean) {
        automaticCaptureEnabled = enabled
    }

    fun requestRefocus() {
        refocusRequested = true
    }

    // Takes effect from the next frame, but an overlap candidate already handed to the worker can
    // still be saved.
    fun pauseCaptures() {
        automaticCaptureEnabled = false
        pending = null
    }

    // The callback is queued behind any pending renderer events, so it runs on the renderer thread
    // after the frame in progress, once no new capture can start from that frame.
    fun stopCaptures(onStopped: () -> Unit) {
        automaticCaptureEnabled = false
        pending = null
        queueEvent { onStopped() }
    }

    // Lets the worker finish what it already holds, then pauses and closes the session on the
    // renderer thread; active is cleared first so no frame uses the session in between.
    fun shutdown() {
        active = false
        imageWorker.shutdown()
        queueEvent {
            session?.pause()
            session?.close()
            session = null
        }
    }

    // Sets up the camera texture and shader (which throw on failure), then the optional coverage
    // renderer, then a new ARCore session.
    override fun onSurfaceCreated(
        gl: GL10?,
        config: EGLConfig?,
    ) {
        GLES20.glClearColor(0f, 0f, 0f, 1f)
        GLES20.glDisable(GLES20.GL_DEPTH_TEST)
        texture = createTexture()
        program = createProgram(VERTEX, FRAGMENT)
        positionAttribute = GLES20.glGetAttribLocation(program, "aPosition")
        textureAttribute = GLES20.glGetAttribLocation(program, "aTexCoord")
        samplerUniform = GLES20.glGetUniformLocation(program, "uCameraTexture")
        // A missing attribute or uniform would make drawBackground fail every frame, so this fails
        // at setup instead.
        check(positionAttribute >= 0 && textureAttribute >= 0 && samplerUniform >= 0) {
            "Camera shader locations are invalid"
        }
        // Coverage setup failure is caught here so the camera preview and capture still work
        // without the overlay.
        val coverageResult =
            runCatching {
                initializeCoverageRenderer()
            }
        coverageResult.exceptionOrNull()?.let { error ->
            Log.e(LOG_TAG, "Coverage renderer initialization failed", error)
            onCoverageOverlayTransition(CoverageOverlayTransition("renderer_failed", System.nanoTime()))
            onError("Coverage overlay unavailable; capture continues: ${error.message}")
        }
        coverageRendererAvailable = coverageResult.isSuccess
        // Logs GL driver details and the point size range, since overlay points are clamped to
        // that range in the vertex shader.
        CaptureTelemetry.record("coverage_renderer_init") {
            put("available", coverageRendererAvailable)
            put("gl_vendor", GLES20.glGetString(GLES20.GL_VENDOR))
            put("gl_renderer", GLES20.glGetString(GLES20.GL_RENDERER))
            put("gl_version", GLES20.glGetString(GLES20.GL_VERSION))
            val pointRange = FloatArray(2)
            GLES20.glGetFloatv(GLES20.GL_ALIASED_POINT_SIZE_RANGE, pointRange, 0)
            put("point_size_range", "${pointRange[0]}..${pointRange[1]}")
        }
        // A surface recreated after the GL context was lost replaces the session; the old one is
        // closed first so it lets go of the camera.
        session?.close()
        session = null
        var newSession: Session? = null
        try {
            newSession = Session(context)
            // Chooses the config with the largest camera image by pixel count, e.g. 1920x1080
            // (2,073,600) over 640x480 (307,200); this also sets the size of saved stills.
            val best =
                newSession.getSupportedCameraConfigs(CameraConfigFilter(newSession))
                    .maxByOrNull { it.imageSize.width * it.imageSize.height }
            // With no supported config, the session keeps its default camera config.
            if (best != null) newSession.cameraConfig = best
            cameraId = newSession.cameraConfig.cameraId
            configureSession(newSession)
            // The camera texture must be set before resume so ARCore has a target for the first
            // update.
            newSession.setCameraTextureName(texture)
            newSession.resume()
            session = newSession
            // Reports auto focus, which configureSession sets by default.
            onFocusStatus("Autofocus enabled")
        } catch (error: Exception) {
            // A session that failed to configure or resume is closed, so it holds no camera.
            newSession?.close()
            onError("ARCore initialization failed: ${error.message}")
        }
    }

    override fun onSurfaceChanged(
        gl: GL10?,
        width: Int,
        height: Int,
    ) {
        surfaceWidth = width
        surfaceHeight = height
        // Only marks the geometry; the session call happens in onDrawFrame, where the session is
        // known to exist.
        displayGeometryDirty = true
        GLES20.glViewport(0, 0, width, height)
    }

    // Returns at once when shut down or without a session. Any ARCore exception during the frame
    // is reported through onError, and the next frame is tried as normal.
    override fun onDrawFrame(gl: GL10?) {
        if (!active) return
        val current = session ?: return
        try {
            // Skipped until the surface has a non-zero size, because the session needs real
            // dimensions to compute its display transform.
            if (displayGeometryDirty && surfaceWidth > 0 && surfaceHeight > 0) {
                val activity = context as? Activity
                @Suppress("DEPRECATION")
                val rotation = activity?.display?.rotation ?: 0
                current.setDisplayGeometry(rotation, surfaceWidth, surfaceHeight)
                displayGeometryDirty = false
            }
            // Set again each frame so the session writes into the texture created for this GL
            // context.
            current.setCameraTextureName(texture)
            val frame = current.update()
            val tracking = frame.camera.trackingState == TrackingState.TRACKING
            // Runs before the tracking callback so a refocus request is applied on the very next
            // frame even while tracking is lost.
            updateFocus(current)
            onTracking(tracking)
            // A zero timestamp means no camera image is available yet; the screen is cleared and
            // nothing else is drawn or captured.
            if (frame.timestamp == 0L) {
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
                return
            }
            // Maps the quad corners into camera texture space for the current display rotation and
            // crop, so the background is not stretched or rotated.
            frame.transformCoordinates2d(
                Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES,
                floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f),
                Coordinates2d.TEXTURE_NORMALIZED,
                textureCoordinateValues,
            )
            // The buffer is rewound before and after the put so drawBackground reads all eight
            // values from index 0.
            textureCoordinates.position(0)
            textureCoordinates.put(textureCoordinateValues)
            textureCoordinates.position(0)
            // The background is drawn before the overlay, because the overlay's blend mode darkens
            // what is already in the framebuffer.
            drawBackground()
            CaptureTelemetry.sample("render", 1_000_000_000L) {
                put("strategy", strategy.key)
                put("tracking", tracking)
                put("render_coverage_overlay", strategy.renderCoverageOverlay)
                put("renderer_available", coverageRendererAvailable)
                put("overlay_disabled_thermal", coverageOverlayDisabled)
                put("coverage_vertex_count", coverageVertexCount)
                put("render_cells", pendingCoverageSnapshot?.renderCells?.size ?: -1)
                put("evidence_cells", pendingCoverageSnapshot?.evidenceCells ?: -1)
                put("depth_source", depthSource.name.lowercase())
                put("render_stride", coverageRenderStride)
                put("automatic_capture", automaticCaptureEnabled)
                put("surface", "${surfaceWidth}x$surfaceHeight")
            }
            // Overlay errors are contained here: the renderer flag is cleared and capture
            // continues for the rest of the session.
            if (strategy.renderCoverageOverlay && coverageRendererAvailable) {
                // Thermal policy runs first so the upload and draw of this frame already use the
                // new stride, interval or disabled state.
                runCatching {
                    updateCoverageThermalPolicy()
                    uploadCoverageIfNeeded()
                    if (!coverageOverlayDisabled) drawCoverage(frame)
                }.onFailure { error ->
                    Log.e(LOG_TAG, "Coverage renderer draw failed", error)
                    coverageRendererAvailable = false
                    onCoverageOverlayTransition(CoverageOverlayTransition("renderer_failed", System.nanoTime()))
                    onError("Coverage overlay disabled; capture continues: ${error.message}")
                }
            }
            // A manual request survives non-tracking frames and is cleared only when tracking,
            // before saving, so a failed save is not retried.
            pending?.let { (file, imagePath) ->
                if (tracking) {
                    pending = null
                    // Manual captures need only pose and intrinsics, so no depth, luma or point
                    // cloud is requested; the observation then tells the selector which frame was
                    // accepted.
                    val observation = observation(frame, tracking, ObservationRequest(false, false, false))
                    if (saveFrame(frame, file, imagePath)) selector.markAccepted(observation)
                }
            }
            // The producer decides per frame whether an observation is due and which data it
            // needs; null skips observations for this frame.
            val request = observationProducer.request(frame.timestamp, observationRequirements)
            request?.let { capability ->
                val observation = observation(frame, tracking, capability)
                // Overlap strategies with luma go through processOverlapCandidate while tracking;
                // coverage observations with depth and all non-overlap observations go straight to
                // onObservation; an overlap strategy's request with neither luma nor coverage
                // depth produces no callback.
                when {
                    strategy.instrumentOverlap && capability.acquireLuma -> {
                        if (tracking) processOverlapCandidate(frame, observation) else onObservation(observation)
                    }
                    strategy.instrumentCoverage && capability.acquireDepth -> onObservation(observation)
                    !strategy.instrumentOverlap -> onObservation(observation)
                }
                // Non-overlap strategies select frames here from the plain observation; overlap
                // strategies select inside processOverlapCandidate.
                if (!strategy.instrumentOverlap && automaticCaptureEnabled) {
                    val decision = selector.evaluate(observation)
                    onSelectionDecision(decision)
                    if (decision.accepted) {
                        val target = automaticCaptureTarget()
                        // The frame is marked accepted only when a target was given and the JPEG
                        // and callback succeeded, so a failed save does not move the selector's
                        // reference.
                        if (target != null && saveFrame(frame, target.first, target.second)) {
                            selector.markAccepted(observation)
                        }
                    }
                }
            }
        } catch (error: Exception) {
            onError("ARCore frame failed: ${error.message}")
        }
    }

    // Runs on the renderer thread while the frame and its camera image are valid. It decides
    // acceptance, copies the pixels it needs, then hands encoding and saving to the worker.
    // Without automatic capture it still sends luma-enriched observations, tagged
    // automatic_capture_off in telemetry.
    private fun processOverlapCandidate(
        frame: Frame,
        observation: FrameObservation,
    ) {
        // The selector is consulted only while automatic capture is on; otherwise there is no
        // decision and no target.
        val decision = if (automaticCaptureEnabled) selector.evaluate(observation) else null
        decision?.let(onSelectionDecision)
        val target = if (decision?.accepted == true) automaticCaptureTarget() else null
        CaptureTelemetry.record("capture_candidate") {
            put("timestamp_ns", observation.timestampNs)
            put("accepted", decision?.accepted ?: false)
            put("reason", decision?.reason ?: "automatic_capture_off")
            put("has_depth", observation.depth != null)
            put("depth_samples", observation.depth?.samples?.size ?: -1)
            put("target", target?.second)
        }
        // A camera image can be unavailable for this frame; the candidate is then dropped quietly,
        // with no observation sent.
        val cameraImage =
            try {
                frame.acquireCameraImage()
            } catch (_: Exception) {
                return
            }
        val copied =
            try {
                // The full NV21 copy is made only when a still will be saved; the image is closed
                // when this block ends, so everything the worker needs is copied here.
                cameraImage.use { image ->
                    val yuv = target?.let { copyYuv(image) }
                    // copyPlane advances the plane buffers, so after copyYuv the preview luma is
                    // downsampled from the NV21 copy instead of read from the image again.
                    val luma = yuv?.let { downsampleLuma(it.nv21, it.width, it.height) } ?: copyLuma(image)
                    OverlapInput(luma, yuv)
                }
            } catch (error: Exception) {
                onError("Overlap image copy failed: ${error.message}")
                return
            }
        // When a candidate is already waiting, it is removed and reported as replaced, so the
        // newest candidate takes the single queue slot.
        if (imageWorker.queue.remainingCapacity() == 0 && imageWorker.queue.poll() != null) {
            onSelectionDecision(CaptureDecision(observation.timestampNs, false, "candidate_queue_replaced"))
        }
        // On the worker: encode the JPEG if a full copy exists, attach the JPEG, luma and image
        // path to the observation, report it, then save it if accepted.
        imageWorker.execute {
            try {
                val encoded = copied.yuv?.toJpeg()
                val enriched =
                    observation.copy(
                        estimatorJpeg = encoded,
                        estimatorLuma = copied.luma.data,
                        estimatorLumaWidth = copied.luma.width,
                        estimatorLumaHeight = copied.luma.height,
                        imagePath = target?.second,
                    )
                onObservation(enriched)
                // Saving uses the observation's stored pose and intrinsics, because the ARCore
                // frame is no longer current when the worker runs.
                if (target != null && encoded != null && savePreparedFrame(enriched, encoded, target.first, target.second)) {
                    selector.markAccepted(enriched)
                }
            } catch (error: Exception) {
                onError("Overlap image processing failed: ${error.message}")
            }
        }
    }

    // A refocus request switches to fixed focus for two frames, then back to auto. Trace: request
    // seen on frame N sets FIXED and 2; N+1 leaves 1; N+2 reaches 0 and restores AUTO. Each switch
    // reconfigures the whole session, depth mode included.
    private fun updateFocus(current: Session) {
        if (refocusRequested) {
            refocusRequested = false
            configureSession(current, Config.FocusMode.FIXED)
            refocusFramesRemaining = 2
            onFocusStatus("Refocusing…")
        } else if (refocusFramesRemaining > 0) {
            refocusFramesRemaining -= 1
            if (refocusFramesRemaining == 0) {
                configureSession(current)
                onFocusStatus("Autofocus enabled")
            }
        }
    }

    // Saves the full camera image for the current frame as a JPEG and reports it with the camera
    // pose and image intrinsics; returns false and reports an error on any failure.
    private fun saveFrame(
        frame: Frame,
        destination: File,
        imagePath: String,
    ): Boolean =
        try {
            frame.acquireCameraImage().use { image ->
                val jpeg = yuv420ToJpeg(image)
                // Parent directories are created on demand so a new capture folder needs no setup
                // by the caller.
                destination.parentFile?.mkdirs()
                destination.writeBytes(jpeg)
                // Pose.toMatrix fills a column-major 4x4 camera-to-world matrix, matching the
                // layout used in copiedDepth.
                val pose = FloatArray(16)
                frame.camera.pose.toMatrix(pose, 0)
                val intrinsics = frame.camera.imageIntrinsics
                val focalLength = intrinsics.focalLength
                val principalPoint = intrinsics.principalPoint
                onFrameSaved(
                    CapturedFrame(
                        imagePath,
                        frame.timestamp,
                        pose,
                        focalLength[0],
                        focalLength[1],
                        principalPoint[0],
                        principalPoint[1],
                        image.width,
                        image.height,
                        true,
                        0L,
                        0,
                        0f,
                    ),
                )
            }
            true
        } catch (error: Exception) {
            // A partly written file is removed so a failed capture leaves nothing behind.
            destination.delete()
            onError("Still capture unavailable; wait and retry: ${error.message}")
            false
        }

    // Worker-thread counterpart of saveFrame: writes a JPEG that has already been encoded and
    // takes pose, intrinsics and tracking from the observation rather than from a live frame.
    private fun savePreparedFrame(
        observation: FrameObservation,
        jpeg: ByteArray,
        destination: File,
        imagePath: String,
    ): Boolean =
        try {
            destination.parentFile?.mkdirs()
            destination.writeBytes(jpeg)
            onFrameSaved(
                CapturedFrame(
                    imagePath,
                    observation.timestampNs,
                    observation.cameraToWorld,
                    observation.fx,
                    observation.fy,
                    observation.cx,
                    observation.cy,
                    observation.imageWidth,
                    observation.imageHeight,
                    observation.tracking,
                    0L,
                    0,
                    0f,
                ),
            )
            true
        } catch (error: Exception) {
            destination.delete()
            onError("Still capture unavailable; wait and retry: ${error.message}")
            false
        }

    // Builds a FrameObservation from the camera pose, image intrinsics and a world-to-clip matrix,
    // adding depth and point cloud only when tracking and when the request or strategy asks for
    // them.
    private fun observation(
        frame: Frame,
        tracking: Boolean,
        request: ObservationRequest,
    ): FrameObservation {
        val pose = FloatArray(16)
        frame.camera.pose.toMatrix(pose, 0)
        val intrinsics = frame.camera.imageIntrinsics
        val fLen = intrinsics.focalLength
        val pp = intrinsics.principalPoint
        val dims = intrinsics.imageDimensions
        val view = FloatArray(16)
        val projection = FloatArray(16)
        frame.camera.getViewMatrix(view, 0)
        // Same 0.1 m to 100 m clip range as drawCoverage, so worldToClip here matches the
        // overlay's projection.
        frame.camera.getProjectionMatrix(projection, 0, 0.1f, 100f)
        // Depth is also read for luma requests when the strategy instruments coverage, so overlap
        // candidates carry depth samples as well.
        val depth =
            if (tracking && (request.acquireDepth || (strategy.instrumentCoverage && request.acquireLuma))) {
                copiedDepth(frame, pose, fLen, pp, dims)
            } else {
                null
            }
        CaptureTelemetry.sample("observation", 1_000_000_000L) {
            put("tracking", tracking)
            put("acquire_depth", request.acquireDepth)
            put("acquire_luma", request.acquireLuma)
            put("acquire_point_cloud", request.acquirePointCloud)
            put("depth_source", depth?.source?.name?.lowercase() ?: "none")
            put("depth_samples", depth?.samples?.size ?: -1)
            put("depth_rejected_confidence", depth?.rejectedConfidenceSamples ?: -1)
            put("camera_image", "${dims[0]}x${dims[1]}")
            put("fx", fLen[0])
            put("cx", pp[0])
            put("depth_lag_ms", if (lastDepthLagNs < 0) -1f else lastDepthLagNs / 1_000_000f)
        }
        // worldToClip is projection times view, computed by multiplyMatrices in column-major
        // order.
        return FrameObservation(
            timestampNs = frame.timestamp,
            tracking = tracking,
            cameraToWorld = pose,
            fx = fLen[0],
            fy = fLen[1],
            cx = pp[0],
            cy = pp[1],
            imageWidth = dims[0],
            imageHeight = dims[1],
            worldPoints =
                if (tracking && request.acquirePointCloud) {
                    copiedPointCloud(frame)
                } else {
                    emptyList()
                },
            worldToClip = multiplyMatrices(projection, view),
            estimatorJpeg = null,
            depth = depth,
            acquiredMonotonicNs = System.nanoTime(),
        )
    }

    // Nearest-neighbour sample of the Y plane scaled to fit 320x180 without upscaling. Example:
    // 1920x1080 gives scale 1/6 and a 320x180 result; 640x480 gives min(0.5, 0.375) = 0.375 and
    // 240x180.
    private fun copyLuma(image: Image): CopiedLuma {
        val scale = minOf(320f / image.width, 180f / image.height, 1f)
        val width = maxOf(1, (image.width * scale).toInt())
        val height = maxOf(1, (image.height * scale).toInt())
        val luma = image.planes[0]
        // A duplicate is read with absolute offsets, so the plane buffer's own position is left
        // unchanged.
        val buffer = luma.buffer.duplicate()
        val data = ByteArray(width * height)
        for (y in 0 until height) {
            val sourceY = y * image.height / height
            for (x in 0 until width) {
                val sourceX = x * image.width / width
                data[y * width + x] = buffer.get(sourceY * luma.rowStride + sourceX * luma.pixelStride)
            }
        }
        return CopiedLuma(width, height, data)
    }

    // Packs a YUV_420_888 image into NV21: the full Y plane, then V and U bytes interleaved at
    // half resolution.
    private fun copyYuv(image: Image): CopiedYuv {
        val data = ByteArray(image.width * image.height * 3 / 2)
        copyPlane(image.planes[0], image.width, image.height, data, 0, 1)
        val halfWidth = image.width / 2
        val halfHeight = image.height / 2
        val offset = image.width * image.height
        // NV21 puts V before U, so plane 2 goes to even chroma offsets and plane 1 to odd ones,
        // each written with step 2.
        copyPlane(image.planes[2], halfWidth, halfHeight, data, offset, 2)
        copyPlane(image.planes[1], halfWidth, halfHeight, data, offset + 1, 2)
        return CopiedYuv(image.width, image.height, data)
    }

    // Same fit-to-320x180 nearest-neighbour scaling as copyLuma, reading the tightly packed Y rows
    // at the start of an NV21 array.
    private fun downsampleLuma(
        source: ByteArray,
        sourceWidth: Int,
        sourceHeight: Int,
    ): CopiedLuma {
        val scale = minOf(320f / sourceWidth, 180f / sourceHeight, 1f)
        val width = maxOf(1, (sourceWidth * scale).toInt())
        val height = maxOf(1, (sourceHeight * scale).toInt())
        val data = ByteArray(width * height)
        for (y in 0 until height) {
            val sourceY = y * sourceHeight / height
            for (x in 0 until width) {
                val sourceX = x * sourceWidth / width
                data[y * width + x] = source[sourceY * sourceWidth + sourceX]
            }
        }
        return CopiedLuma(width, height, data)
    }

    // Copies the ARCore point cloud as world points, thinned to roughly 5,000 to 10,000 points;
    // any failure yields an empty list.
    private fun copiedPointCloud(frame: Frame): List<WorldPoint> =
        try {
            frame.acquirePointCloud().use { cloud ->
                val points = cloud.points
                // Each point is four floats: x, y, z and confidence.
                val count = points.remaining() / 4
                // Integer step keeps a stride of whole points, e.g. 12,000 points give step 2 and
                // 6,000 points, while 4,000 points give step 1 and keep all.
                val step = maxOf(1, count / 5_000)
                buildList {
                    var index = 0
                    while (index < count) {
                        val base = index * 4
                        // Confidence is clamped into 0..1 before storing.
                        add(
                            WorldPoint(
                                points[base],
                                points[base + 1],
                                points[base + 2],
                                points[base + 3].coerceIn(0f, 1f),
                            ),
                        )
                        index += step
                    }
                }
            }
        } catch (_: Exception) {
            emptyList()
        }

    // Reconfigures the whole session: latest-image updates, the given focus mode, and a depth mode
    // picked from the strategy and device support. Every call also resets depthSource.
    private fun configureSession(
        current: Session,
        focus: Config.FocusMode = Config.FocusMode.AUTO,
    ) {
        // Raw depth is preferred over smoothed depth; without coverage instrumentation, or without
        // device support, depth stays off and depthSource becomes NONE.
        val depthMode =
            if (!strategy.instrumentCoverage) {
                Config.DepthMode.DISABLED
            } else if (current.isDepthModeSupported(Config.DepthMode.RAW_DEPTH_ONLY)) {
                Config.DepthMode.RAW_DEPTH_ONLY
            } else if (current.isDepthModeSupported(Config.DepthMode.AUTOMATIC)) {
                Config.DepthMode.AUTOMATIC
            } else {
                Config.DepthMode.DISABLED
            }
        depthSource =
            when (depthMode) {
                Config.DepthMode.RAW_DEPTH_ONLY -> CoverageDepthSource.RAW_DEPTH
                Config.DepthMode.AUTOMATIC -> CoverageDepthSource.SMOOTHED_DEPTH
                else -> CoverageDepthSource.NONE
            }
        val config = Config(current)
        // Makes update return the newest camera image instead of waiting, so the renderer never
        // blocks on the camera.
        config.updateMode = Config.UpdateMode.LATEST_CAMERA_IMAGE
        config.focusMode = focus
        config.depthMode = depthMode
        current.configure(config)
        CaptureTelemetry.record("session_configured") {
            put("strategy", strategy.key)
            put("instrument_coverage", strategy.instrumentCoverage)
            put("instrument_overlap", strategy.instrumentOverlap)
            put("render_coverage_overlay", strategy.renderCoverageOverlay)
            put("depth_mode", depthMode.name.lowercase())
            put("depth_source", depthSource.name.lowercase())
            put("raw_depth_supported", current.isDepthModeSupported(Config.DepthMode.RAW_DEPTH_ONLY))
            put("automatic_depth_supported", current.isDepthModeSupported(Config.DepthMode.AUTOMATIC))
            put("focus_mode", focus.name.lowercase())
        }
    }

    // Back-projects a grid of depth pixels in the strategy's central region into world-space
    // samples, each with confidence, a surface incidence value when the neighbours allow, and
    // camera distance. The sample set then goes through targetForegroundSamples. A failed depth
    // read falls back to sparse points; a stale depth image yields null.
    private fun copiedDepth(
        frame: Frame,
        cameraToWorld: FloatArray,
        focal: FloatArray,
        principal: FloatArray,
        dimensions: IntArray,
    ): CoverageDepthObservation? {
        // With depth disabled there is nothing to read, and no sparse fallback is attempted.
        if (depthSource == CoverageDepthSource.NONE) return null
        val rawImage =
            try {
                if (depthSource == CoverageDepthSource.RAW_DEPTH) {
                    frame.acquireRawDepthImage16Bits()
                } else {
                    frame.acquireDepthImage16Bits()
                }
            } catch (_: Exception) {
                // An unavailable depth image, for example on early frames, falls back to the
                // sparse point cloud.
                return copiedSparseDepth(frame)
            }
        return try {
            rawImage.use { image ->
                val lagNs = abs(image.timestamp - frame.timestamp)
                if (lagNs > MAXIMUM_DEPTH_LAG_NS) {
                    CaptureTelemetry.sample("depth_rejected_stale", 1_000_000_000L) {
                        put("lag_ms", lagNs / 1_000_000f)
                        put("limit_ms", MAXIMUM_DEPTH_LAG_NS / 1_000_000f)
                    }
                    return null
                }
                // Recorded only for accepted images, so the telemetry shows the lag of depth
                // actually used.
                lastDepthLagNs = lagNs
                val confidenceImage =
                    if (depthSource == CoverageDepthSource.RAW_DEPTH) {
                        // Only raw depth has a confidence image; if it cannot be read, every
                        // sample gets the fixed confidence used below.
                        runCatching { frame.acquireRawDepthConfidenceImage() }.getOrNull()
                    } else {
                        null
                    }
                confidenceImage.use { confidence ->
                    val depthPlane = image.planes[0]
                    // Depth pixels are unsigned 16-bit millimetres in little-endian order; the
                    // duplicate keeps absolute reads from moving the image's buffer.
                    val depthBuffer = depthPlane.buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN)
                    val confidencePlane = confidence?.planes?.get(0)
                    val confidenceBuffer = confidencePlane?.buffer?.duplicate()
                    val total = image.width * image.height
                    // Step over the flat pixel index aims at a fixed sample count: 2,500 for scene
                    // mode, otherwise the strategy's count. Example: a 160x120 image has 19,200
                    // pixels, so scene mode gives step 7.
                    val stepBase =
                        total / (
                            if (strategy.targetMode == CaptureTargetMode.SCENE) {
                                2_500
                            } else {
                                strategy.depthSamplesPerObservation
                            }
                        ).coerceAtLeast(1)
                    val step = maxOf(1, stepBase)
                    // Half the side of a centred square in normalised coordinates, e.g. a fraction
                    // of 0.5 keeps pixels with u and v in 0.25..0.75.
                    val halfRegion = strategy.targetRegionFraction.coerceIn(0.1f, 1f) / 2f
                    // Intrinsics are given for the camera image, so they are scaled to depth image
                    // pixels. Example: camera 640x480 and depth 160x120 give scale 0.25, so fx 500
                    // becomes 125.
                    val scaleX = image.width.toFloat() / dimensions[0]
                    val scaleY = image.height.toFloat() / dimensions[1]
                    val scaledFx = focal[0] * scaleX
                    val scaledFy = focal[1] * scaleY
                    val scaledCx = principal[0] * scaleX
                    val scaledCy = principal[1] * scaleY
                    val samples = ArrayList<CoverageDepthSample>()
                    var rejectedConfidence = 0
                    // Each index maps to a pixel by row-major order; pixels are tested at their
                    // centres.
                    for (index in 0 until total step step) {
                        val x = index % image.width
                        val y = index / image.width
                        val u = (x + .5f) / image.width
                        val v = (y + .5f) / image.height
                        if (abs(u - .5f) > halfRegion || abs(v - .5f) > halfRegion) continue
                        // Masks to 0..65535 because getShort is signed.
                        val depthMillimeters =
                            depthBuffer.getShort(y * depthPlane.rowStride + x * depthPlane.pixelStride).toInt() and 0xffff
                        // Raw confidence bytes are scaled to 0..1; without a confidence image each
                        // sample gets 0.6, which passes the 0.5 threshold below.
                        val confidenceValue =
                            if (confidenceBuffer != null && confidencePlane != null) {
                                val confidenceOffset = y * confidencePlane.rowStride + x * confidencePlane.pixelStride
                                (confidenceBuffer.get(confidenceOffset).toInt() and 0xff) / 255f
                            } else {
                                .6f
                            }
                        // Zero depth and low confidence are both counted as rejected samples.
                        if (depthMillimeters <= 0 || confidenceValue < .5f) {
                            rejectedConfidence += 1
                            continue
                        }
                        // Example: 1,500 mm becomes 1.5 m.
                        val depth = depthMillimeters / 1_000f
                        // Pinhole back-projection with the camera looking down negative z and y
                        // pointing up, so image y (down) is negated. Example: x 100, cx 80, fx 125
                        // at 2 m gives cameraX 0.32 m.
                        val xCamera = (x - scaledCx) / scaledFx
                        val yCamera = -(y - scaledCy) / scaledFy
                        val cameraX = xCamera * depth
                        val cameraY = yCamera * depth
                        val cameraZ = -depth
                        var surface: Float? = null
                        // The surface term needs both the right and lower neighbours inside the
                        // image and with non-zero depth.
                        if (x + 1 < image.width && y + 1 < image.height) {
                            val right = neighborDepth(depthPlane, depthBuffer, x + 1, y)
                            val down = neighborDepth(depthPlane, depthBuffer, x, y + 1)
                            if (right > 0f && down > 0f) {
                                val rightX = ((x + 1) - scaledCx) / scaledFx * right
                                val rightY = yCamera * right
                                val rightZ = -right
                                val downX = xCamera * down
                                val downY = -((y + 1) - scaledCy) / scaledFy * down
                                val downZ = -down
                                val ax = rightX - cameraX
                                val ay = rightY - cameraY
                                val az = rightZ - cameraZ
                                val bx = downX - cameraX
                                val by = downY - cameraY
                                val bz = downZ - cameraZ
                                // The cross product of the offsets to the right and lower
                                // neighbours is the local surface normal; its dot product with the
                                // camera-space point, over the normal length and the depth, is
                                // clamped to 0..1 as the incidence value.
                                val nx = ay * bz - az * by
                                val ny = az * bx - ax * bz
                                val nz = ax * by - ay * bx
                                val nLength = sqrt(nx * nx + ny * ny + nz * nz)
                                val viewLength = maxOf(1e-6f, depth)
                                if (nLength > 1e-6f) {
                                    surface =
                                        abs((nx * cameraX + ny * cameraY + nz * cameraZ) / (nLength * viewLength))
                                            .coerceIn(0f, 1f)
                                }
                            }
                        }
                        // Applies the column-major camera-to-world matrix: columns 0 to 2 rotate,
                        // column 3 (indices 12 to 14) translates.
                        val worldX =
                            cameraToWorld[0] * cameraX + cameraToWorld[4] * cameraY +
                                cameraToWorld[8] * cameraZ + cameraToWorld[12]
                        val worldY =
                            cameraToWorld[1] * cameraX + cameraToWorld[5] * cameraY +
                                cameraToWorld[9] * cameraZ + cameraToWorld[13]
                        val worldZ =
                            cameraToWorld[2] * cameraX + cameraToWorld[6] * cameraY +
                                cameraToWorld[10] * cameraZ + cameraToWorld[14]
                        // Samples without an incidence value get max(0.5, 0.75 times confidence),
                        // e.g. 0.8 becomes 0.6 and 0.6 becomes 0.5.
                        samples +=
                            CoverageDepthSample(
                                worldX,
                                worldY,
                                worldZ,
                                if (surface == null) maxOf(.5f, .75f * confidenceValue) else confidenceValue,
                                surface,
                                depth,
                            )
                    }
                    val boundedSamples = targetForegroundSamples(samples, strategy.targetMode)
                    return CoverageDepthObservation(
                        timestampNs = image.timestamp,
                        source = depthSource,
                        samples = boundedSamples,
                        rejectedConfidenceSamples = rejectedConfidence,
                    )
                }
            }
        } catch (_: Exception) {
            copiedSparseDepth(frame)
        }
    }

    // Reads one neighbour's depth in metres; zero means no depth at that pixel.
    private fun neighborDepth(
        plane: Image.Plane,
        buffer: ByteBuffer,
        x: Int,
        y: Int,
    ): Float =
        (buffer.getShort(y * plane.rowStride + x * plane.pixelStride).toInt() and 0xffff) / 1_000f

    // Turns point-cloud points into depth samples with no incidence value, using each point's
    // distance from the camera position; returns null when the cloud is empty or cannot be read.
    private fun copiedSparseDepth(frame: Frame): CoverageDepthObservation? {
        val cameraPose = frame.camera.pose
        val samples =
            copiedPointCloud(frame).map { point ->
                val dx = cameraPose.tx() - point.x
                val dy = cameraPose.ty() - point.y
                val dz = cameraPose.tz() - point.z
                CoverageDepthSample(
                    x = point.x,
                    y = point.y,
                    z = point.z,
                    confidence = point.confidence,
                    incidenceCosine = null,
                    cameraDistanceMeters = sqrt(dx * dx + dy * dy + dz * dz),
                )
            }
        if (samples.isEmpty()) return null
        return CoverageDepthObservation(frame.timestamp, CoverageDepthSource.SPARSE_POINTS, samples)
    }

    // Multiplies two column-major 4x4 matrices, a times b. Result index = column * 4 + row, so
    // result[0] = a[0]*b[0] + a[4]*b[1] + a[8]*b[2] + a[12]*b[3].
    private fun multiplyMatrices(
        a: FloatArray,
        b: FloatArray,
    ): FloatArray =
        FloatArray(16).also { result ->
            for (index in 0 until 16) {
                val row = index % 4
                val column = index / 4
                result[index] =
                    a[row] * b[column * 4] + a[row + 4] * b[column * 4 + 1] +
                    a[row + 8] * b[column * 4 + 2] + a[row + 12] * b[column * 4 + 3]
            }
        }

    // Compiles the overlay program and allocates one vertex buffer and two textures; any zero name
    // throws so onSurfaceCreated can mark the overlay unavailable.
    private fun initializeCoverageRenderer() {
        coverageProgram = createProgram(COVERAGE_VERTEX, COVERAGE_FRAGMENT)
        // One array holds all three names: the buffer at index 0, the two textures at 1 and 2.
        val ids = IntArray(3)
        GLES20.glGenBuffers(1, ids, 0)
        coverageBuffer = ids[0]
        GLES20.glGenTextures(2, ids, 1)
        depthTexture = ids[1]
        confidenceTexture = ids[2]
        check(coverageBuffer != 0 && depthTexture != 0 && confidenceTexture != 0) {
            "Coverage GL allocation failed"
        }
        // Nearest filtering keeps the two depth bytes from being blended with neighbours, which
        // would corrupt the decoded millimetres; edge clamping keeps border lookups in range.
        for (texture in intArrayOf(depthTexture, confidenceTexture)) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
            GLES20.glTexParameteri(
                GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_MIN_FILTER,
                GLES20.GL_NEAREST,
            )
            GLES20.glTexParameteri(
                GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_MAG_FILTER,
                GLES20.GL_NEAREST,
            )
            GLES20.glTexParameteri(
                GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_WRAP_S,
                GLES20.GL_CLAMP_TO_EDGE,
            )
            GLES20.glTexParameteri(
                GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_WRAP_T,
                GLES20.GL_CLAMP_TO_EDGE,
            )
        }
    }

    // Re-uploads the snapshot's cells at most once per upload interval, keeping every
    // coverageRenderStride-th cell up to COVERAGE_MAX_VERTICES. Without a snapshot the previous
    // upload stays in use.
    private fun uploadCoverageIfNeeded() {
        val snapshot = pendingCoverageSnapshot ?: return
        val now = System.nanoTime()
        if (now - lastCoverageUploadNs < coverageUploadIntervalNs) return
        // Ceiling division matches the filter below. Example: 1,001 cells with stride 2 give 501
        // selected, indices 0, 2, ..., 1000.
        val selectedCount =
            (
                (snapshot.renderCells.size + coverageRenderStride - 1) /
                    coverageRenderStride
            ).coerceAtMost(COVERAGE_MAX_VERTICES)
        val values = FloatArray(selectedCount * COVERAGE_FLOATS)
        // Layout per cell is position xyz, then best effective distance, angular coverage and
        // ramp, read by the vertex shader as aPosition and aEvidence.
        snapshot.renderCells
            .asSequence()
            .filterIndexed { index, _ -> index % coverageRenderStride == 0 }
            .take(selectedCount)
            .forEachIndexed { cellIndex, cell ->
                val base = cellIndex * COVERAGE_FLOATS
                values[base] = cell.x
                values[base + 1] = cell.y
                values[base + 2] = cell.z
                values[base + 3] = cell.bestEffectiveDistanceMeters
                values[base + 4] = cell.angularCoverage
                values[base + 5] = cell.ramp
            }
        // The buffer is unbound after upload so later client-side vertex pointers in
        // drawBackground do not read from it.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, coverageBuffer)
        GLES20.glBufferData(
            GLES20.GL_ARRAY_BUFFER,
            selectedCount * COVERAGE_FLOATS * Float.SIZE_BYTES,
            floatBuffer(values),
            GLES20.GL_DYNAMIC_DRAW,
        )
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        coverageVertexCount = selectedCount
        lastCoverageUploadNs = now
    }

    // Maps the device thermal status to one of four overlay levels once per second and reports a
    // transition when the level changes. Moderate slows uploads to 1 s, severe also halves point
    // density, and critical also disables drawing.
    private fun updateCoverageThermalPolicy() {
        val now = System.nanoTime()
        if (now - lastThermalCheckNs < 1_000_000_000L) return
        lastThermalCheckNs = now
        val manager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val status = manager.currentThermalStatus
        val level =
            when {
                status >= PowerManager.THERMAL_STATUS_CRITICAL -> "overlay_disabled_thermal"
                status >= PowerManager.THERMAL_STATUS_SEVERE -> "render_density_reduced"
                status >= PowerManager.THERMAL_STATUS_MODERATE -> "upload_rate_reduced"
                else -> "normal"
            }
        // The previous level is derived from the current settings rather than stored, so the first
        // check counts from normal.
        val previous =
            when {
                coverageOverlayDisabled -> "overlay_disabled_thermal"
                coverageRenderStride > 1 -> "render_density_reduced"
                coverageUploadIntervalNs > 500_000_000L -> "upload_rate_reduced"
                else -> "normal"
            }
        // Critical status keeps the halved stride too, so re-enabling starts at reduced density
        // until the next check.
        coverageOverlayDisabled = level == "overlay_disabled_thermal"
        coverageRenderStride =
            if (level in setOf("render_density_reduced", "overlay_disabled_thermal")) 2 else 1
        coverageUploadIntervalNs = if (level == "normal") 500_000_000L else 1_000_000_000L
        if (level != previous) {
            onCoverageOverlayTransition(CoverageOverlayTransition(level, now))
        }
    }

    // Draws coverage cells as round points that darken the camera image, skipping cells the live
    // depth shows to be behind nearer surfaces. Drawing needs uploaded vertices, a sized surface
    // and a live depth upload; skips are logged to telemetry at most once per second.
    private fun drawCoverage(frame: Frame) {
        if (coverageVertexCount == 0 || surfaceWidth == 0 || surfaceHeight == 0) {
            CaptureTelemetry.sample("coverage_draw_skipped", 1_000_000_000L) {
                put("reason", if (coverageVertexCount == 0) "no_vertices" else "no_surface")
                put("render_cells", pendingCoverageSnapshot?.renderCells?.size ?: -1)
            }
            return
        }
        val depth = uploadLiveDepth(frame)
        if (depth == null) {
            CaptureTelemetry.sample("coverage_draw_skipped", 1_000_000_000L) {
                put("reason", "no_live_depth")
                put("depth_source", depthSource.name.lowercase())
                put("coverage_vertex_count", coverageVertexCount)
            }
            return
        }
        val view = FloatArray(16)
        val projection = FloatArray(16)
        frame.camera.getViewMatrix(view, 0)
        frame.camera.getProjectionMatrix(projection, 0, 0.1f, 100f)
        // Uses the same projection as the observations so the cells line up with those frames.
        val worldToClip = multiplyMatrices(projection, view)
        recordCoverageOcclusion(worldToClip, depth)
        GLES20.glUseProgram(coverageProgram)
        GLES20.glUniformMatrix4fv(
            GLES20.glGetUniformLocation(coverageProgram, "uWorldToClip"),
            1,
            false,
            worldToClip,
            0,
        )
        GLES20.glUniform1f(
            GLES20.glGetUniformLocation(coverageProgram, "uPitch"),
            pendingCoverageSnapshot?.cellPitchMeters ?: .05f,
        )
        // projection[5] is the vertical scale of the perspective matrix, so times half the surface
        // height gives the focal length in pixels, e.g. 2 times 2000 / 2 = 2000 px.
        GLES20.glUniform1f(
            GLES20.glGetUniformLocation(coverageProgram, "uFocalPx"),
            abs(projection[5]) * surfaceHeight / 2f,
        )
        // Scales the point size for the current view in the vertex shader, so points grow with
        // closeness up to this factor of the captured footprint.
        GLES20.glUniform1f(GLES20.glGetUniformLocation(coverageProgram, "uOverlap"), 1.3f)
        val pointRange = FloatArray(2)
        // Queried every draw so gl_PointSize is clamped to what this driver supports.
        GLES20.glGetFloatv(GLES20.GL_ALIASED_POINT_SIZE_RANGE, pointRange, 0)
        GLES20.glUniform1f(
            GLES20.glGetUniformLocation(coverageProgram, "uMaxPointSize"),
            pointRange[1],
        )
        // Darkening is capped at 0.5 in dim scenes (intensity below 0.25) and 0.7 otherwise; a
        // failed light estimate counts as 1.
        val lightIntensity = runCatching { frame.lightEstimate.pixelIntensity }.getOrNull() ?: 1f
        GLES20.glUniform1f(
            GLES20.glGetUniformLocation(coverageProgram, "uMaxDarkening"),
            if (lightIntensity < .25f) .5f else .7f,
        )
        GLES20.glUniform2f(
            GLES20.glGetUniformLocation(coverageProgram, "uViewport"),
            surfaceWidth.toFloat(),
            surfaceHeight.toFloat(),
        )
        // Passes the affine map from screen coordinates to depth texture coordinates, shared with
        // recordCoverageOcclusion.
        GLES20.glUniform4f(
            GLES20.glGetUniformLocation(coverageProgram, "uDepthUv0"),
            depth.u0,
            depth.v0,
            depth.ux,
            depth.vx,
        )
        GLES20.glUniform2f(
            GLES20.glGetUniformLocation(coverageProgram, "uDepthUvY"),
            depth.uy,
            depth.vy,
        )
        // Units 1 and 2 are used so unit 0 stays for the camera texture in drawBackground.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, depthTexture)
        GLES20.glUniform1i(GLES20.glGetUniformLocation(coverageProgram, "uDepth"), 1)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, confidenceTexture)
        GLES20.glUniform1i(GLES20.glGetUniformLocation(coverageProgram, "uConfidence"), 2)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, coverageBuffer)
        val positionLocation = GLES20.glGetAttribLocation(coverageProgram, "aPosition")
        val evidenceLocation = GLES20.glGetAttribLocation(coverageProgram, "aEvidence")
        GLES20.glEnableVertexAttribArray(positionLocation)
        GLES20.glEnableVertexAttribArray(evidenceLocation)
        // Both attributes read from the bound buffer with a stride of six floats; evidence starts
        // after the three position floats.
        GLES20.glVertexAttribPointer(
            positionLocation,
            3,
            GLES20.GL_FLOAT,
            false,
            COVERAGE_FLOATS * Float.SIZE_BYTES,
            0,
        )
        GLES20.glVertexAttribPointer(
            evidenceLocation,
            3,
            GLES20.GL_FLOAT,
            false,
            COVERAGE_FLOATS * Float.SIZE_BYTES,
            3 * Float.SIZE_BYTES,
        )
        // With source factor zero and destination factor one minus source alpha, each fragment
        // only scales the existing colour down by its alpha, darkening the camera image toward
        // black.
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_ZERO, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        GLES20.glDrawArrays(GLES20.GL_POINTS, 0, coverageVertexCount)
        GLES20.glDisable(GLES20.GL_BLEND)
        GLES20.glDisableVertexAttribArray(positionLocation)
        GLES20.glDisableVertexAttribArray(evidenceLocation)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        // Texture unit 0 is made active again, as drawBackground expects.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
    }

    // Telemetry-only estimate of how many render cells the live depth hides, using the same
    // projection, depth lookup and confidence rule as the overlay fragment shader. It needs
    // telemetryDepth, so it does nothing while telemetry is off.
    private fun recordCoverageOcclusion(
        worldToClip: FloatArray,
        upload: DepthUpload,
    ) {
        val snapshot = pendingCoverageSnapshot ?: return
        val depth = telemetryDepth ?: return
        CaptureTelemetry.sample("coverage_occlusion", 1_000_000_000L) {
            val cells = snapshot.renderCells
            // Samples about 256 cells, e.g. 1,000 cells give stride 3 and 334 considered.
            val stride = maxOf(1, cells.size / 256)
            var considered = 0
            var behindCamera = 0
            var offScreen = 0
            var outsideDepthImage = 0
            var invalidDepth = 0
            var lowConfidence = 0
            var occluded = 0
            var visible = 0
            var alphaSum = 0.0
            var distanceSum = 0.0
            var depthSum = 0.0
            var marginSum = 0.0
            for (index in 0 until cells.size step stride) {
                val cell = cells[index]
                considered += 1
                alphaSum += cell.angularCoverage * cell.ramp
                val clipX =
                    worldToClip[0] * cell.x + worldToClip[4] * cell.y +
                        worldToClip[8] * cell.z + worldToClip[12]
                val clipY =
                    worldToClip[1] * cell.x + worldToClip[5] * cell.y +
                        worldToClip[9] * cell.z + worldToClip[13]
                val clipW =
                    worldToClip[3] * cell.x + worldToClip[7] * cell.y +
                        worldToClip[11] * cell.z + worldToClip[15]
                // clipW is the view-space distance along the camera axis; at or below 1 mm the
                // cell counts as behind the camera.
                if (clipW <= .001f) {
                    behindCamera += 1
                    continue
                }
                val ndcX = clipX / clipW
                val ndcY = clipY / clipW
                if (ndcX < -1f || ndcX > 1f || ndcY < -1f || ndcY > 1f) {
                    offScreen += 1
                    continue
                }
                // NDC in -1..1 maps to 0..1, the same screen coordinates the shader gets from
                // gl_FragCoord divided by the viewport.
                val screenU = (ndcX + 1f) / 2f
                val screenV = (ndcY + 1f) / 2f
                val u = upload.u0 + upload.ux * screenU + upload.uy * screenV
                val v = upload.v0 + upload.vx * screenU + upload.vy * screenV
                if (u < 0f || u > 1f || v < 0f || v > 1f) {
                    outsideDepthImage += 1
                    continue
                }
                // Clamping keeps u or v of exactly 1 inside the last pixel.
                val pixelX = (depth.width * u).toInt().coerceIn(0, depth.width - 1)
                val pixelY = (depth.height * v).toInt().coerceIn(0, depth.height - 1)
                val depthIndex = (pixelY * depth.width + pixelX) * 2
                // Rebuilds millimetres from the little-endian pair written by uploadDepthImage,
                // e.g. bytes 220 and 5 give 220 + 5*256 = 1500, or 1.5 m.
                val liveMeters =
                    ((depth.depth[depthIndex].toInt() and 0xff) or
                        ((depth.depth[depthIndex + 1].toInt() and 0xff) shl 8)) / 1_000f
                val confidence = (depth.confidence[pixelY * depth.width + pixelX].toInt() and 0xff) / 255f
                distanceSum += clipW
                depthSum += liveMeters
                // As in the shader, cells without depth or with low confidence are not discarded,
                // so they also count as visible.
                if (liveMeters <= 0f) {
                    invalidDepth += 1
                } else if (confidence < .5f) {
                    lowConfidence += 1
                } else {
                    marginSum += clipW - liveMeters
                    if (clipW > liveMeters + coverageOcclusionTolerance(liveMeters, snapshot.cellPitchMeters)) {
                        occluded += 1
                        continue
                    }
                    visible += 1
                    continue
                }
                visible += 1
            }
            // Mean depths divide by the checked count, which includes every cell that reached the
            // depth lookup.
            val checked = occluded + visible
            val denominator = maxOf(1, checked)
            put("render_cells", cells.size)
            put("considered", considered)
            put("stride", stride)
            put("behind_camera", behindCamera)
            put("off_screen", offScreen)
            put("outside_depth_image", outsideDepthImage)
            put("no_live_depth", invalidDepth)
            put("low_confidence", lowConfidence)
            put("occluded", occluded)
            put("visible", visible)
            put("occluded_fraction", occluded.toFloat() / denominator)
            put("mean_view_depth_m", if (denominator > 0) distanceSum / denominator else 0.0)
            put("mean_live_depth_m", if (denominator > 0) depthSum / denominator else 0.0)
            put("mean_depth_margin_m", if (checked > 0) marginSum / checked else 0.0)
            put("mean_alpha", if (considered > 0) alphaSum / considered else 0.0)
            put("cell_pitch_m", snapshot.cellPitchMeters)
            put("tolerance_at_2m", coverageOcclusionTolerance(2f, snapshot.cellPitchMeters))
            put("depth_image", "${depth.width}x${depth.height}")
            put("depth_uv", "${upload.u0},${upload.v0} +x ${upload.ux},${upload.vx} +y ${upload.uy},${upload.vy}")
        }
    }

    // Reads the depth image for the current depth source and uploads it as textures; returns null
    // when depth is off or any step fails, which makes drawCoverage skip the overlay.
    private fun uploadLiveDepth(frame: Frame): DepthUpload? {
        try {
            val image =
                when (depthSource) {
                    CoverageDepthSource.RAW_DEPTH -> frame.acquireRawDepthImage16Bits()
                    CoverageDepthSource.SMOOTHED_DEPTH -> frame.acquireDepthImage16Bits()
                    else -> return null
                }
            // use closes the image even though uploadDepthImage returns from inside the block.
            image.use { return uploadDepthImage(frame, it) }
        } catch (error: Exception) {
            CaptureTelemetry.sample("live_depth_failed", 1_000_000_000L) {
                put("depth_source", depthSource.name.lowercase())
                put("error", error.message ?: error.javaClass.simpleName)
            }
            return null
        }
    }

    // Packs the depth image into a tight row-major array with two bytes per pixel, uploads it and
    // a matching confidence texture, and returns the screen-to-depth coordinate map.
    private fun uploadDepthImage(
        frame: Frame,
        image: Image,
    ): DepthUpload? {
        val plane = image.planes[0]
        val buffer = plane.buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN)
        val depthBytes = ByteArray(image.width * image.height * 2)
        // Rows are copied pixel by pixel because the plane's row stride can include padding that
        // the texture upload must not see.
        for (row in 0 until image.height) {
            for (column in 0 until image.width) {
                val value =
                    buffer.getShort(row * plane.rowStride + column * plane.pixelStride).toInt() and 0xffff
                val offset = (row * image.width + column) * 2
                depthBytes[offset] = (value and 0xff).toByte()
                depthBytes[offset + 1] = (value ushr 8).toByte()
            }
        }
        // Raw depth uses the confidence image repacked the same way; other sources get a constant
        // confidence fill. A failed confidence read returns null, so no overlay is drawn that
        // frame.
        val confidenceBytes =
            if (depthSource == CoverageDepthSource.RAW_DEPTH) {
                runCatching {
                    frame.acquireRawDepthConfidenceImage().use { confidence ->
                        val confidencePlane = confidence.planes[0]
                        val confidenceBuffer = confidencePlane.buffer.duplicate()
                        ByteArray(image.width * image.height) { index ->
                            val column = index % image.width
                            val row = index / image.width
                            confidenceBuffer.get(
                                row * confidencePlane.rowStride + column * confidencePlane.pixelStride,
                            )
                        }
                    }
                }.getOrNull()
            } else {
                ByteArray(image.width * image.height) { 0x99.toByte() }
            } ?: return null
        // The CPU copy is kept only when telemetry is enabled, since recordCoverageOcclusion is
        // its only reader here.
        telemetryDepth =
            if (CaptureTelemetry.enabled) {
                TelemetryDepth(image.width, image.height, depthBytes, confidenceBytes)
            } else {
                null
            }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, depthTexture)
        // LUMINANCE_ALPHA puts the low byte in the red channel and the high byte in alpha, which
        // the fragment shader reads as r + a * 256.
        GLES20.glTexImage2D(
            GLES20.GL_TEXTURE_2D,
            0,
            GLES20.GL_LUMINANCE_ALPHA,
            image.width,
            image.height,
            0,
            GLES20.GL_LUMINANCE_ALPHA,
            GLES20.GL_UNSIGNED_BYTE,
            ByteBuffer.wrap(depthBytes),
        )
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, confidenceTexture)
        GLES20.glTexImage2D(
            GLES20.GL_TEXTURE_2D,
            0,
            GLES20.GL_LUMINANCE,
            image.width,
            image.height,
            0,
            GLES20.GL_LUMINANCE,
            GLES20.GL_UNSIGNED_BYTE,
            ByteBuffer.wrap(confidenceBytes),
        )

        // Three NDC corners, bottom-left, bottom-right and top-left, are enough to define an
        // affine map.
        val samples = floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f)
        val imageCoordinates = FloatArray(6)
        frame.transformCoordinates2d(
            Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES,
            samples,
            Coordinates2d.IMAGE_PIXELS,
            imageCoordinates,
        )
        val dimensions = frame.camera.imageIntrinsics.imageDimensions
        // Pixel positions are divided by the camera image size, so the map yields normalised
        // coordinates that are used directly as depth texture coordinates. u0,v0 is the
        // bottom-left screen corner; ux,vx and uy,vy are the changes across the full screen width
        // and height.
        val u0 = imageCoordinates[0] / dimensions[0]
        val v0 = imageCoordinates[1] / dimensions[1]
        val ux = imageCoordinates[2] / dimensions[0] - u0
        val vx = imageCoordinates[3] / dimensions[1] - v0
        val uy = imageCoordinates[4] / dimensions[0] - u0
        val vy = imageCoordinates[5] / dimensions[1] - v0
        return DepthUpload(u0, v0, ux, vx, uy, vy)
    }

    // Draws the external camera texture on the full-screen quad using client-side arrays from the
    // direct buffers.
    private fun drawBackground() {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        GLES20.glUseProgram(program)
        vertices.position(0)
        textureCoordinates.position(0)
        GLES20.glEnableVertexAttribArray(positionAttribute)
        GLES20.glVertexAttribPointer(positionAttribute, 2, GLES20.GL_FLOAT, false, 0, vertices)
        GLES20.glEnableVertexAttribArray(textureAttribute)
        GLES20.glVertexAttribPointer(textureAttribute, 2, GLES20.GL_FLOAT, false, 0, textureCoordinates)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture)
        GLES20.glUniform1i(samplerUniform, 0)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(positionAttribute)
        GLES20.glDisableVertexAttribArray(textureAttribute)
    }

    // Packs the image into NV21 like copyYuv and encodes it with CopiedYuv.toJpeg.
    private fun yuv420ToJpeg(image: Image): ByteArray {
        val data = ByteArray(image.width * image.height * 3 / 2)
        copyPlane(image.planes[0], image.width, image.height, data, 0, 1)
        val halfWidth = image.width / 2
        val halfHeight = image.height / 2
        val offset = image.width * image.height
        copyPlane(image.planes[2], halfWidth, halfHeight, data, offset, 2)
        copyPlane(image.planes[1], halfWidth, halfHeight, data, offset + 1, 2)
        return CopiedYuv(image.width, image.height, data).toJpeg()
    }

    // Copies one plane into out, taking every pixelStride-th byte of each row and writing every
    // step-th byte from offset. It reads the plane buffer relatively, so each plane can be read
    // this way only once per image.
    private fun copyPlane(
        plane: Image.Plane,
        width: Int,
        height: Int,
        out: ByteArray,
        offset: Int,
        step: Int,
    ) {
        val buf = plane.buffer
        val rowData = ByteArray(plane.rowStride)
        var dst = offset
        for (row in 0 until height) {
            // The last row may be shorter than rowStride, so the read is limited to what remains.
            val length = minOf(plane.rowStride, buf.remaining())
            buf.get(rowData, 0, length)
            for (col in 0 until width) {
                out[dst] = rowData[col * plane.pixelStride]
                dst += step
            }
        }
    }

    // Creates the external OES texture for the camera stream with linear filtering and edge
    // clamping; a zero name throws.
    private fun createTexture(): Int {
        val ids = IntArray(1)
        GLES20.glGenTextures(1, ids, 0)
        check(ids[0] != 0) { "Unable to allocate camera texture" }
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, ids[0])
        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES20.GL_TEXTURE_MIN_FILTER,
            GLES20.GL_LINEAR,
        )
        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES20.GL_TEXTURE_MAG_FILTER,
            GLES20.GL_LINEAR,
        )
        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES20.GL_TEXTURE_WRAP_S,
            GLES20.GL_CLAMP_TO_EDGE,
        )
        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES20.GL_TEXTURE_WRAP_T,
            GLES20.GL_CLAMP_TO_EDGE,
        )
        return ids[0]
    }

    // Compiles both shaders and links them, throwing with the GL info log on failure.
    private fun createProgram(
        vertex: String,
        fragment: String,
    ): Int {
        fun shader(
            type: Int,
            source: String,
        ): Int {
            val id = GLES20.glCreateShader(type)
            GLES20.glShaderSource(id, source)
            GLES20.glCompileShader(id)
            val status = IntArray(1)
            GLES20.glGetShaderiv(id, GLES20.GL_COMPILE_STATUS, status, 0)
            check(status[0] == GLES20.GL_TRUE) {
                "GL shader compile failed: ${GLES20.glGetShaderInfoLog(id)}"
            }
            return id
        }
        val vertexShader = shader(GLES20.GL_VERTEX_SHADER, vertex)
        val fragmentShader = shader(GLES20.GL_FRAGMENT_SHADER, fragment)
        return GLES20.glCreateProgram().also { id ->
            GLES20.glAttachShader(id, vertexShader)
            GLES20.glAttachShader(id, fragmentShader)
            GLES20.glLinkProgram(id)
            val status = IntArray(1)
            GLES20.glGetProgramiv(id, GLES20.GL_LINK_STATUS, status, 0)
            check(status[0] == GLES20.GL_TRUE) {
                "GL shader link failed: ${GLES20.glGetProgramInfoLog(id)}"
            }
            // Shaders can be marked for deletion once linked; the program keeps working.
            GLES20.glDeleteShader(vertexShader)
            GLES20.glDeleteShader(fragmentShader)
        }
    }

    // GL client-side arrays need a direct buffer in native byte order; the position is reset so
    // readers start at index 0.
    private fun floatBuffer(values: FloatArray): FloatBuffer =
        ByteBuffer
            .allocateDirect(values.size * Float.SIZE_BYTES)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
            .apply {
                put(values)
                position(0)
            }

    companion object {
        private const val LOG_TAG = "ZenmevanCoverage"
        /**
         * Largest gap allowed between a depth image and its camera frame in copiedDepth: 1.5 s.
         */
        private val MAXIMUM_DEPTH_LAG_NS = 1_500_000_000L
        /**
         * Passes the quad position through and forwards the camera texture coordinate.
         */
        private const val VERTEX =
            "attribute vec4 aPosition; attribute vec2 aTexCoord; varying vec2 vTexCoord; void main(){ gl_Position=aPosition; vTexCoord=aTexCoord; }"
        private const val FRAGMENT =
            "#extension GL_OES_EGL_image_external : require\nprecision mediump float; uniform samplerExternalOES uCameraTexture; varying vec2 vTexCoord; void main(){ gl_FragColor=texture2D(uCameraTexture,vTexCoord); }"
        private const val COVERAGE_FLOATS = 6
        private const val COVERAGE_MAX_VERTICES = 174_762
        /**
         * Point size is the smaller of the cell's footprint at its best captured distance and
         * uOverlap times its footprint at the current view depth, clamped to 1..uMaxPointSize.
         * Example: pitch 0.05, focal 2000, captured at 1 m gives 100 px; viewed at 2 m gives 65
         * px, so 65 is used. Alpha is angular coverage times ramp.
         */
        private const val COVERAGE_VERTEX =
            """
            uniform mat4 uWorldToClip;
            uniform float uPitch;
            uniform float uFocalPx;
            uniform float uOverlap;
            uniform float uMaxPointSize;
            attribute vec3 aPosition;
            attribute vec3 aEvidence;
            varying float vViewDepth;
            varying float vAlpha;
            void main() {
                vec4 clip = uWorldToClip * vec4(aPosition, 1.0);
                gl_Position = clip;
                vViewDepth = clip.w;
                float capturedPx = uPitch * uFocalPx / max(aEvidence.x, 0.001);
                float currentPx = uOverlap * uPitch * uFocalPx / max(vViewDepth, 0.001);
                gl_PointSize = clamp(min(capturedPx, currentPx), 1.0, uMaxPointSize);
                vAlpha = aEvidence.y * aEvidence.z;
            }
        """
        /**
         * Makes each point a soft-edged disc and discards fragments whose live depth, with enough
         * confidence, is nearer than the cell by more than the tolerance. Output is black with
         * alpha, which the blend mode turns into darkening.
         */
        private const val COVERAGE_FRAGMENT =
            """
            precision highp float;
            uniform sampler2D uDepth;
            uniform sampler2D uConfidence;
            uniform vec2 uViewport;
            uniform vec4 uDepthUv0;
            uniform vec2 uDepthUvY;
            uniform float uPitch;
            uniform float uMaxDarkening;
            varying float vViewDepth;
            varying float vAlpha;
            void main() {
                vec2 circle = gl_PointCoord * 2.0 - 1.0;
                float radius = length(circle);
                if (radius > 1.0) discard;
                vec2 screen = gl_FragCoord.xy / uViewport;
                vec2 uv = uDepthUv0.xy + screen.x * uDepthUv0.zw + screen.y * uDepthUvY;
                if (uv.x < 0.0 || uv.x > 1.0 || uv.y < 0.0 || uv.y > 1.0) discard;
                vec4 depthBytes = texture2D(uDepth, uv);
                float liveDepth = (floor(depthBytes.r * 255.0 + 0.5) + floor(depthBytes.a * 255.0 + 0.5) * 256.0) / 1000.0;
                float liveConfidence = texture2D(uConfidence, uv).r;
                // Cells render at their voxel centre, so they sit up to a voxel off the surface
                // they came from; ARCore depth error also grows with range. Both are absorbed
                // here, otherwise cells lying on a surface flicker against their own geometry.
                float tolerance = 2.0 * uPitch + 0.015 * liveDepth;
                if (liveConfidence >= 0.5 && liveDepth > 0.0 && vViewDepth > liveDepth + tolerance) discard;
                float edge = 1.0 - smoothstep(0.82, 1.0, radius);
                gl_FragColor = vec4(0.0, 0.0, 0.0, vAlpha * edge * uMaxDarkening);
            }
        """
    }

    // Affine map from screen coordinates in 0..1 to depth texture coordinates: uv = (u0, v0) + x *
    // (ux, vx) + y * (uy, vy).
    private data class DepthUpload(
        val u0: Float,
        val v0: Float,
        val ux: Float,
        val vx: Float,
        val uy: Float,
        val vy: Float,
    )

    // Tightly packed depth bytes (two per pixel, little-endian) and confidence bytes (one per
    // pixel) of the last overlay upload.
    private class TelemetryDepth(
        val width: Int,
        val height: Int,
        val depth: ByteArray,
        val confidence: ByteArray,
    )

    // Full-resolution NV21 copy of a camera image, encoded to JPEG only when a still is saved.
    private data class CopiedYuv(
        val width: Int,
        val height: Int,
        val nv21: ByteArray,
    ) {
        /**
         * Compresses the whole frame at JPEG quality 95.
         */
        fun toJpeg(): ByteArray =
            ByteArrayOutputStream().use { output ->
                YuvImage(nv21, ImageFormat.NV21, width, height, null).compressToJpeg(
                    Rect(0, 0, width, height),
                    95,
                    output,
                )
                output.toByteArray()
            }
    }

    // Downsampled luma, row-major with one byte per pixel and no padding.
    private data class CopiedLuma(
        val width: Int,
        val height: Int,
        val data: ByteArray,
    )

    // Luma for the observation, plus the full NV21 copy only when the candidate has a save target.
    private data class OverlapInput(
        val luma: CopiedLuma,
        val yuv: CopiedYuv?,
    )
}
