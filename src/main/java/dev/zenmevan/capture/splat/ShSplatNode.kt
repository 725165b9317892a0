package dev.zenmevan.capture.splat

import android.opengl.Matrix
import android.os.Handler
import android.os.Looper

import com.google.android.filament.Box
import com.google.android.filament.EntityManager
import com.google.android.filament.IndexBuffer
import com.google.android.filament.Material
import com.google.android.filament.MaterialInstance
import com.google.android.filament.RenderableManager
import com.google.android.filament.Scene
import com.google.android.filament.Texture
import com.google.android.filament.TextureSampler
import com.google.android.filament.VertexBuffer

import dev.romainguy.kotlin.math.Float3
import dev.romainguy.kotlin.math.Float4
import dev.romainguy.kotlin.math.inverse
import dev.romainguy.kotlin.math.normalize

import io.github.sceneview.EngineDestroyQueue
import io.github.sceneview.core.splat.SplatCloud
import io.github.sceneview.loaders.MaterialLoader
import io.github.sceneview.node.Node
import io.github.sceneview.safeDestroyEntity
import io.github.sceneview.safeDestroyIndexBuffer
import io.github.sceneview.safeDestroyRenderable
import io.github.sceneview.safeDestroyVertexBuffer

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

import kotlin.math.acos
import kotlin.math.max

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A [Node] that renders a Gaussian splat cloud with optional view-dependent spherical
 * harmonics.
 *
 * ### Layout
 *
 * Per-splat data is packed into five textures — position+scale, color+opacity, sorted
 * index, SH coefficients and covariance — and a shared unit quad is replicated with
 * instancing: each instance is one splat.
 *
 * ### View-dependent SH
 * Set [cameraPositionProvider] and the node updates `cameraModelPosition` (the camera
 * expressed in the node's local coordinate system) every frame while SH is enabled.
 *
 * ### Order-dependent alpha blending
 * The node sorts the splat indices back to front on a [CoroutineScope], repacks the
 * data textures, and uploads them via [Texture.setImage]. A re-sort is triggered when
 * the camera has moved more than a small fraction of the cloud's bounding radius **or**
 * the direction from the camera to the cloud center has turned by at least
 * [resortAngleRadians].
 *
 * ### Frustum culling
 * The splats are split into batches, each with its own [RenderableManager] renderable,
 * local-space bounds and material instance. Every frame the batch bounds are tested
 * against the frustum from [viewProjectionProvider] and batches outside it are hidden
 * via their visibility layer mask.
 *
 * @param materialLoader Loads the material instances.
 * @param material The splat material.
 * @param scene The Scene used to register/remove the batch entities.
 * @param splatCloud The splat cloud to render (must contain at least one splat).
 * @param shCoefficients Optional per-splat SH coefficients (at least `count * 9` floats).
 *   When `null` or too short the cloud renders DC-only and SH is disabled.
 */
class ShSplatNode(
    private val materialLoader: MaterialLoader,
    material: Material,
    private val scene: Scene,
    val splatCloud: SplatCloud,
    private val shCoefficients: FloatArray? = null,
    /**
     * Provider returning the camera position in world space; it is converted into the
     * node's local coordinate system every frame to feed view-dependent SH and re-sorting.
     */
    var cameraPositionProvider: (() -> Float3)? = null,
    /**
     * Provider returning a 4x4 view-projection matrix used for per-batch frustum culling.
     * When null, every batch stays visible.
     */
    var viewProjectionProvider: (() -> FloatArray)? = null,
    /**
     * Provider returning four camera projection values, pushed to the `cameraProjection`
     * material uniform each frame while [anisotropic] is above 0.
     */
    var cameraProjectionProvider: (() -> FloatArray?)? = null,
) : Node(materialLoader.engine) {

    init {
        require(splatCloud.count > 0) { "splatCloud must contain at least one splat" }
    }

    /**
     * Every splat needs 9 SH floats. For example, 1000 splats need at least 9000, and anything
     * shorter falls back to DC-only.
     */
    val hasSphericalHarmonics = shCoefficients != null &&
        shCoefficients.size >= splatCloud.count * SH_COEFFICIENT_COUNT
    private val textureSize = ShSplatBuffers.textureSize(splatCloud.count)
    private val shTextureSize =
        if (hasSphericalHarmonics) ShSplatBuffers.shTextureSize(splatCloud.count) else 1
    private val covarianceTextureSize = ShSplatBuffers.covarianceTextureSize(splatCloud.count)
    private val batches = ShSplatBuffers.batchRanges(splatCloud.count)

    private val positionScaleTexture =
        buildDataTexture(textureSize, Texture.InternalFormat.RGBA16F)
    private val colorOpacityTexture = buildDataTexture(textureSize, Texture.InternalFormat.RGBA16F)
    private val indexTexture = buildDataTexture(textureSize, Texture.InternalFormat.R32F)

    // SH coefficient texture: always allocated (a 1×1 dummy when the cloud is DC-only) so
    // every material instance can bind it unconditionally.
    private val shTexture = buildDataTexture(shTextureSize, Texture.InternalFormat.RGBA16F)

    // Covariance texture: always allocated.
    private val covarianceTexture =
        buildDataTexture(covarianceTextureSize, Texture.InternalFormat.RGBA16F)

    // Upload buffers are handed back to their pool from the upload callback, which runs
    // on this handler once Filament no longer needs the buffer.
    private val texelPool = UploadBufferPool()
    /**
     * Index buffers hold one float per texel against four for the RGBA textures, so they get their
     * own pool. Position/scale and color/opacity share a size and share texelPool.
     */
    private val indexPool = UploadBufferPool()
    private val uploadHandler = Handler(Looper.getMainLooper())

    private val quadVertexBuffer: VertexBuffer
    private val quadIndexBuffer: IndexBuffer
    private val batchEntities: List<Int>
    private val materialInstances: List<MaterialInstance>

    private val cloudBounds: FloatArray = ShSplatBuffers.boundingBox(
        splatCloud.positions, splatCloud.scales, splatCloud.count,
    )

    // Per-batch local-space bounds, rebuilt for the new order on every re-sort. At
    // construction time each batch borrows the whole-cloud box.
    internal var batchBounds: List<FloatArray> = batches.map { cloudBounds }
        private set
    /**
     * Largest half-extent of the cloud box, used as the scale for the translation threshold.
     */
    private val boundingRadius = max(cloudBounds[3], max(cloudBounds[4], cloudBounds[5]))
    private val batchVisible = BooleanArray(batches.size) { true }

    /** Number of frustum-culled (hidden) batches as of the last frame. */
    var culledBatches = 0
        private set

    val batchCount: Int get() = batches.size

    /** The σ that defines the rendered splat footprint. */
    var halfExtentSigma: Float = ShSplatBuffers.DEFAULT_SIGMA
        set(value) {
            field = value
            for (instance in materialInstances) {
                instance.setParameter("halfExtentSigma", value)
            }
        }

    /** Master SH enable factor. Forced to 0 for a cloud without SH coefficients. */
    var shEnabled: Float = if (hasSphericalHarmonics) 1f else 0f
        set(value) {
            // A cloud without SH coefficients ignores the assigned value and keeps 0.
            field = if (hasSphericalHarmonics) value else 0f
            for (instance in materialInstances) {
                instance.setParameter("shEnabled", field)
            }
        }

    /**
     * Anisotropic covariance factor passed to the material; while above 0 the
     * `cameraProjection` uniform is updated every frame.
     */
    var anisotropic: Float = 1f
        set(value) {
            field = value
            for (instance in materialInstances) {
                instance.setParameter("anisotropic", value)
            }
        }

    /** Debug mode value passed to the material. */
    var debugMode: Float = 0f
        set(value) {
            field = value
            for (instance in materialInstances) {
                instance.setParameter("debugMode", value)
            }
        }

    /**
     * Turn (radians) of the direction from the camera to the cloud center beyond which
     * the splats are re-sorted.
     */
    var resortAngleRadians: Float = Math.toRadians(2.0).toFloat()

    // Resort state.
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var isDestroyed = false
    private var lastSortCameraPosition: Float3? = null
    private var lastSortViewDirection: Float3? = null
    private var sortJob: Job? = null

    init {
        // One material instance per batch, differing only in `instanceOffset` and
        // `batchIndex`. Every material instance shares the same textures.
        materialInstances = batches.mapIndexed { batchIndex, range ->
            materialLoader.createInstance(material).apply {
                setParameter(
                    "splatPositionScale", positionScaleTexture,
                    TextureSampler(
                        TextureSampler.MinFilter.NEAREST,
                        TextureSampler.MagFilter.NEAREST,
                        TextureSampler.WrapMode.CLAMP_TO_EDGE,
                    ),
                )
                setParameter(
                    "splatColorOpacity", colorOpacityTexture,
                    TextureSampler(
                        TextureSampler.MinFilter.NEAREST,
                        TextureSampler.MagFilter.NEAREST,
                        TextureSampler.WrapMode.CLAMP_TO_EDGE,
                    ),
                )
                setParameter(
                    "splatIndex", indexTexture,
                    TextureSampler(
                        TextureSampler.MinFilter.NEAREST,
                        TextureSampler.MagFilter.NEAREST,
                        TextureSampler.WrapMode.CLAMP_TO_EDGE,
                    ),
                )
                setParameter(
                    "splatSh", shTexture,
                    TextureSampler(
                        TextureSampler.MinFilter.NEAREST,
                        TextureSampler.MagFilter.NEAREST,
                        TextureSampler.WrapMode.CLAMP_TO_EDGE,
                    ),
                )
                setParameter(
                    "splatCovariance", covarianceTexture,
                    TextureSampler(
                        TextureSampler.MinFilter.NEAREST,
                        TextureSampler.MagFilter.NEAREST,
                        TextureSampler.WrapMode.CLAMP_TO_EDGE,
                    ),
                )
                setParameter("texWidth", textureSize)
                setParameter("shTexWidth", shTextureSize)
                setParameter("covTexWidth", covarianceTextureSize)
                // An instance in this batch reads sorted slot `range.first` plus its instance
                // index.
                setParameter("instanceOffset", range.first)
                setParameter("batchIndex", batchIndex)
            }
        }

        // Initial pack: with no camera known yet the order is the identity, so the
        // initial layout is the natural splat order.
        val identityOrder = IntArray(splatCloud.count) { it }
        // These buffers do not come from a pool, but their upload callbacks release them into one.
        // This seeds texelPool with two buffers and indexPool with one for the first re-sort.
        uploadSortedTextures(
            positionScale = ShSplatBuffers.packPositionScale(
                splatCloud.positions, splatCloud.scales, splatCloud.count, identityOrder,
                textureSize,
            ),
            colorOpacity = ShSplatBuffers.packColorOpacity(
                splatCloud.colors, splatCloud.opacities, splatCloud.count, identityOrder,
                textureSize,
            ),
            index = ShSplatBuffers.packIndex(identityOrder, textureSize),
        )
        if (hasSphericalHarmonics) {
            shTexture.setImage(
                engine, 0,
                Texture.PixelBufferDescriptor(
                    ShSplatBuffers.packSh(shCoefficients!!, splatCloud.count, shTextureSize),
                    Texture.Format.RGBA, Texture.Type.FLOAT,
                ),
            )
        }
        // Covariance is packed with no order argument, so it stays in the natural splat order and
        // is not re-uploaded on re-sort. The SH texture is handled the same way.
        covarianceTexture.setImage(
            engine, 0,
            Texture.PixelBufferDescriptor(
                ShSplatBuffers.packCovariance(
                    splatCloud.rotations, splatCloud.scales, splatCloud.count,
                    covarianceTextureSize,
                ),
                Texture.Format.RGBA, Texture.Type.FLOAT,
            ),
        )

        for (instance in materialInstances) {
            instance.setParameter("halfExtentSigma", halfExtentSigma)
            instance.setParameter("shEnabled", shEnabled)
            instance.setParameter("anisotropic", anisotropic)
            instance.setParameter("debugMode", debugMode)
            // These are placeholders until onFrame supplies camera values.
            instance.setParameter("cameraModelPosition", 0f, 0f, 0f)
            instance.setParameter("cameraProjection", 1f, 1f, 1f, 1f)
        }

        // Shared unit quad: a TRIANGLES pair whose vertices are the (±1, ±1) corners.
        quadVertexBuffer = VertexBuffer.Builder()
            .bufferCount(1)
            .vertexCount(4)
            .attribute(VertexBuffer.VertexAttribute.POSITION, 0, VertexBuffer.AttributeType.FLOAT3, 0, 12)
            .build(engine)
        // Four corners of three floats each, matching the 12-byte stride declared above.
        quadVertexBuffer.setBufferAt(
            engine,
            0,
            floatBufferOf(
                -1f, -1f, 0f,
                1f, -1f, 0f,
                1f, 1f, 0f,
                -1f, 1f, 0f,
            ),
        )
        quadIndexBuffer = IndexBuffer.Builder()
            .indexCount(6)
            .bufferType(IndexBuffer.Builder.IndexType.USHORT)
            .build(engine)
        // Two triangles, 0-1-2 and 0-2-3, cover the quad.
        quadIndexBuffer.setBuffer(
            engine,
            ByteBuffer.allocateDirect(6 * 2).order(ByteOrder.nativeOrder())
                .asShortBuffer()
                .put(shortArrayOf(0, 1, 2, 0, 2, 3))
                .also { it.rewind() },
        )

        // One RenderableManager renderable per batch — each with its own instance count,
        // material instance and bounding box.
        batchEntities = batches.indices.map { batchIndex ->
            EntityManager.get().create().also { entity ->
                transformManager.create(entity, transformInstance, null)
                buildBatchRenderable(entity, batchIndex, batches[batchIndex].count())
            }
        }
        scene.addEntities(batchEntities.toIntArray())
    }

    private fun buildBatchRenderable(entity: Int, batchIndex: Int, instanceCount: Int) {
        val bounds = batchBounds[batchIndex]
        RenderableManager.Builder(1)
            .boundingBox(Box(bounds[0], bounds[1], bounds[2], bounds[3], bounds[4], bounds[5]))
            .geometry(
                0,
                RenderableManager.PrimitiveType.TRIANGLES,
                quadVertexBuffer,
                quadIndexBuffer,
            )
            .material(0, materialInstances[batchIndex])
            .instances(instanceCount)
            .culling(true)
            .castShadows(false)
            .receiveShadows(false)
            // With several batches, the global blend order follows the batch index.
            .apply {
                // Batch ranges are consecutive slices of the sorted order, selected through
                // `instanceOffset`. Blending batches in index order keeps back-to-front order
                // across renderables. A single batch needs no global order.
                if (batches.size > 1) {
                    blendOrder(0, batchIndex)
                    globalBlendOrderEnabled(0, true)
                }
            }
            .build(engine, entity)
    }

    /** Called by SceneView every frame. */
    override fun onFrame(frameTimeNanos: Long) {
        super.onFrame(frameTimeNanos)
        if (isDestroyed) return

        // cameraModelPosition uniform in the node's local coordinate system — only
        // updated while SH is enabled.
        val cameraLocal = cameraPositionProvider?.let { toModelSpace(it()) }
        if (cameraLocal != null && shEnabled > 0f) {
            for (instance in materialInstances) {
                instance.setParameter("cameraModelPosition", cameraLocal.x, cameraLocal.y, cameraLocal.z)
            }
        }

        // cameraProjection uniform — only updated while `anisotropic` is above 0.
        if (anisotropic > 0f) {
            // When the provider returns null or fewer than four values, the last uploaded
            // projection stays. Before any update, that is the (1, 1, 1, 1) set at construction.
            cameraProjectionProvider?.invoke()?.takeIf { it.size >= 4 }?.let { projection ->
                for (instance in materialInstances) {
                    instance.setParameter(
                        "cameraProjection", projection[0], projection[1], projection[2],
                        projection[3],
                    )
                }
            }
        }

        // Without a camera provider, no sort ever runs and the natural order from construction
        // stays.
        if (cameraLocal != null) maybeResort(cameraLocal)
        cullBatches()
    }

    private fun toModelSpace(world: Float3): Float3 {
        // The inverse is recomputed on every call, so a moved node takes effect on the next frame.
        val local = (inverse(worldTransform) * Float4(world, 1f))
        return Float3(local.x, local.y, local.z)
    }

    /**
     * Resort trigger for order-dependent alpha blending: rebuild the texture layout when
     * the camera has translated more than a small fraction of the cloud's bounding radius
     * **or** the direction from the camera to the cloud center has turned by at least
     * [resortAngleRadians]. Skipped while a previous sort is still running.
     */
    private fun maybeResort(cameraLocal: Float3) {
        val running = sortJob
        // Only one sort runs at a time. A second one would take buffers from the same pools and
        // could upload an older order after a newer one. The trigger state below is also left as
        // it was, so the check runs again on the next frame.
        if (running != null && running.isActive) return
        val viewDirection = viewDirection(cameraLocal)
        val lastPosition = lastSortCameraPosition
        if (lastPosition != null) {
            val dx = cameraLocal.x - lastPosition.x
            val dy = cameraLocal.y - lastPosition.y
            val dz = cameraLocal.z - lastPosition.z
            // Both sides are squared lengths, so no square root is needed. The threshold is
            // max(radius * 0.01, 1e-5). For example, a bounding radius of 5 gives 0.05, which is
            // compared as 0.0025 against the squared move.
            val translatedFar = dx * dx + dy * dy + dz * dz >=
                max(boundingRadius * POSITION_RESORT_RADIUS_FRACTION, MIN_POSITION_DELTA) *
                max(boundingRadius * POSITION_RESORT_RADIUS_FRACTION, MIN_POSITION_DELTA)
            val lastDirection = lastSortViewDirection
            // With no recorded direction, the turn counts as large enough to re-sort.
            val rotatedFar = lastDirection == null ||
                angleBetween(lastDirection, viewDirection) >= resortAngleRadians
            if (!translatedFar && !rotatedFar) return
        }
        // The trigger state is recorded before launching, so later frames compare against the
        // camera this sort uses, not the one from the previous sort.
        lastSortCameraPosition = cameraLocal
        lastSortViewDirection = viewDirection
        sortJob = coroutineScope.launch {
            // Sort, texture re-packs and batch-bounds rebuild run off the main thread.
            val order = ShSplatBuffers.sortBackToFront(
                splatCloud.positions, splatCloud.count,
                cameraLocal.x, cameraLocal.y, cameraLocal.z,
            )
            val positionScale = ShSplatBuffers.packPositionScale(
                splatCloud.positions, splatCloud.scales, splatCloud.count, order,
                textureSize, texelPool.acquire(),
            )
            val colorOpacity = ShSplatBuffers.packColorOpacity(
                splatCloud.colors, splatCloud.opacities, splatCloud.count, order,
                textureSize, texelPool.acquire(),
            )
            val index = ShSplatBuffers.packIndex(
                order, textureSize, indexPool.acquire(),
            )
            val bounds = ShSplatBuffers.batchBounds(
                splatCloud.positions, splatCloud.scales, order, batches,
            )
            // Uploads and the bounds swap happen on the main thread, where onFrame and destroy
            // also run. The isDestroyed check below therefore cannot race with destroy.
            withContext(Dispatchers.Main) {
                if (isDestroyed) return@withContext
                uploadSortedTextures(positionScale, colorOpacity, index)
                // Bounds and textures are replaced in the same main-thread step. This keeps
                // culling in line with the splats each batch now holds.
                batchBounds = bounds
                applyBatchBounds()
            }
        }
    }

    private fun viewDirection(cameraLocal: Float3): Float3 {
        val directionX = cloudBounds[0] - cameraLocal.x
        val directionY = cloudBounds[1] - cameraLocal.y
        val directionZ = cloudBounds[2] - cameraLocal.z
        val length = directionX * directionX + directionY * directionY + directionZ * directionZ
        // This is a squared length, so 1e-12 means about 1e-6 units. When the camera sits on the
        // cloud center, +Z is used as the direction.
        if (length > MIN_VIEW_DIRECTION_LENGTH_SQUARED) {
            return normalize(Float3(directionX, directionY, directionZ))
        }
        return Float3(0f, 0f, 1f)
    }

    private fun angleBetween(
        first: Float3,
        second: Float3,
    ): Float {
        // Rounding can push the dot product of two unit vectors slightly past ±1. acos would then
        // return NaN, and a NaN angle would never reach resortAngleRadians.
        val dot = (first.x * second.x + first.y * second.y + first.z * second.z).coerceIn(-1f, 1f)
        return acos(dot)
    }

    /** Push the current [batchBounds] to the batch renderables (after a re-sort). */
    internal fun applyBatchBounds() {
        val renderableManager = engine.renderableManager
        for ((batchIndex, entity) in batchEntities.withIndex()) {
            val bounds = batchBounds[batchIndex]
            renderableManager.setAxisAlignedBoundingBox(
                renderableManager.getInstance(entity),
                Box(bounds[0], bounds[1], bounds[2], bounds[3], bounds[4], bounds[5]),
            )
        }
    }

    /**
     * Frustum-cull the batches: hide (layer mask 0) every batch whose bounds are entirely
     * outside the view-projection frustum, show the rest. Without a usable matrix, any
     * previously hidden batches are shown again.
     */
    private fun cullBatches() {
        val viewProjection = viewProjectionProvider?.invoke()
        if (viewProjection == null || viewProjection.size < 16) {
            // Batches are restored only if some were hidden. The recorded per-batch flags make
            // this a single pass.
            if (culledBatches != 0) {
                culledBatches = 0
                batchEntities.indices.forEach { setBatchVisible(it, true) }
            }
            return
        }
        // The batch bounds are local, so the planes come from view-projection × world transform.
        val modelViewProjection = FloatArray(16)
        Matrix.multiplyMM(modelViewProjection, 0, viewProjection, 0, worldTransform.toFloatArrayColumn(), 0)
        val planes = ShSplatBuffers.frustumPlanes(modelViewProjection)
        var hidden = 0
        for ((batchIndex, bounds) in batchBounds.withIndex()) {
            val outside = ShSplatBuffers.isOutsideFrustum(planes, bounds)
            if (outside) hidden++
            setBatchVisible(batchIndex, !outside)
        }
        culledBatches = hidden
    }

    private fun setBatchVisible(batchIndex: Int, visible: Boolean) {
        // The layer mask is only written on an actual change, so per-frame culling adds no
        // renderable updates for unchanged batches.
        if (batchVisible[batchIndex] == visible) return
        batchVisible[batchIndex] = visible
        val renderableManager = engine.renderableManager
        // Writing all eight layer bits as 0 hides the batch from every view layer, and 0xFF shows
        // it in all of them.
        renderableManager.setLayerMask(
            renderableManager.getInstance(batchEntities[batchIndex]),
            0xFF,
            if (visible) 0xFF else 0x00,
        )
    }

    private fun buildDataTexture(size: Int, format: Texture.InternalFormat): Texture {
        return Texture.Builder()
            .width(size)
            .height(size)
            .levels(1)
            .sampler(Texture.Sampler.SAMPLER_2D)
            .format(format)
            .build(engine)
    }

    /**
     * Upload one sort pass's texel buffers; each buffer goes back to its pool once
     * Filament is done with it.
     */
    internal fun uploadSortedTextures(
        positionScale: FloatBuffer,
        colorOpacity: FloatBuffer,
        index: FloatBuffer,
    ) {
        upload(positionScaleTexture, positionScale, Texture.Format.RGBA, texelPool)
        upload(colorOpacityTexture, colorOpacity, Texture.Format.RGBA, texelPool)
        upload(indexTexture, index, Texture.Format.R, indexPool)
    }

    /**
     * Schedule [buffer] for upload to [texture] and release it back into [pool] from the
     * [uploadHandler] callback, which Filament invokes once it no longer needs the buffer.
     */
    private fun upload(
        texture: Texture,
        buffer: FloatBuffer,
        format: Texture.Format,
        pool: UploadBufferPool,
    ) {
        val pixelBufferDescriptor = Texture.PixelBufferDescriptor(
            buffer, format, Texture.Type.FLOAT,
        )
        // The buffer must not return to the pool before Filament has consumed it. Otherwise the
        // next sort could overwrite texels that have not been uploaded yet.
        pixelBufferDescriptor.setCallback(uploadHandler) { pool.release(buffer) }
        texture.setImage(engine, 0, pixelBufferDescriptor)
    }

    private fun floatBufferOf(vararg values: Float): FloatBuffer {
        return ByteBuffer.allocateDirect(values.size * 4).order(ByteOrder.nativeOrder())
            .asFloatBuffer()
            .put(values)
            .also { it.rewind() }
    }

    /**
     * Releases the resources this node owns — safe to call more than once. Cancels any
     * running sort, removes and destroys the batch renderables and entities, destroys the
     * material instances and the shared quad geometry, and hands the five data textures to
     * the engine's deferred-destroy queue.
     */
    override fun destroy() {
        // Later calls return here, which makes destroy idempotent.
        if (isDestroyed) return
        isDestroyed = true
        // Cancelling first stops any sort from being scheduled onto the main thread once teardown
        // has begun.
        coroutineScope.cancel()

        // Unlink the batch renderables from the Scene before tearing them down.
        scene.removeEntities(batchEntities.toIntArray())
        batchEntities.forEach { engine.safeDestroyRenderable(it) }
        batchEntities.forEach { engine.safeDestroyEntity(it) }

        super.destroy()

        for (instance in materialInstances) {
            materialLoader.destroyMaterialInstance(instance)
        }
        engine.safeDestroyVertexBuffer(quadVertexBuffer)
        engine.safeDestroyIndexBuffer(quadIndexBuffer)

        // Hand the data textures to the engine's deferred-destroy queue.
        EngineDestroyQueue.of(engine).enqueueTexture(positionScaleTexture)
        EngineDestroyQueue.of(engine).enqueueTexture(colorOpacityTexture)
        EngineDestroyQueue.of(engine).enqueueTexture(indexTexture)
        EngineDestroyQueue.of(engine).enqueueTexture(shTexture)
        EngineDestroyQueue.of(engine).enqueueTexture(covarianceTexture)
    }

    /**
     * Reuses upload buffers across re-sorts: buffers are released from the upload
     * callback and acquired by the sort coroutine. [acquire] returns null when the pool
     * is empty.
     */
    private class UploadBufferPool {
        private val free = ArrayDeque<FloatBuffer>()
        /**
         * acquire runs on the sort coroutine and release runs on the main-thread upload callback,
         * so both lock the pool.
         */
        fun acquire(): FloatBuffer? = synchronized(this) { free.removeLastOrNull() }
        fun release(buffer: FloatBuffer) = synchronized(this) { free.addLast(buffer) }
    }

    private companion object {
        const val SH_COEFFICIENT_COUNT = 9
        const val POSITION_RESORT_RADIUS_FRACTION = 0.01f
        const val MIN_POSITION_DELTA = 1e-5f
        const val MIN_VIEW_DIRECTION_LENGTH_SQUARED = 1e-12f
    }
}
