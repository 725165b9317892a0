package dev.zenmevan.capture.splat

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.sqrt

/**
 * Packs splat attributes into square RGBA float data textures, sorts splats back to front,
 * and computes batch bounds and frustum culling data.
 */
object ShSplatBuffers {

    /** Floats of SH data per splat. */
    const val SH1_FLOATS_PER_SPLAT: Int = 9

    /** RGBA float texels per splat in the SH data texture. */
    const val SH_TEXELS_PER_SPLAT: Int = 3

    /** RGBA float texels per splat in the rotation+scale texture. */
    const val COVARIANCE_TEXELS_PER_SPLAT: Int = 2

    /**
     * Each texel is RGBA, so every float offset below is the texel index times four.
     */
    private const val FLOATS_PER_TEXEL = 4

    const val MAX_INSTANCES_PER_BATCH: Int = 32767

    const val DEFAULT_SIGMA: Float = 2f

    const val CULL_SIGMA: Float = 3f

    /**
     * Side of the smallest square texture whose texel count covers [count].
     */
    fun textureSize(count: Int): Int {
        require(count >= 0) { "count must be >= 0, was $count" }
        // Zero and one both get a 1x1 texture, never a zero-sized one.
        if (count <= 1) return 1
        // Example: 10 texels gives ceil(3.16) = 4, a 4x4 texture with 6 spare texels.
        var side = ceil(sqrt(count.toDouble())).toInt()
        // Guard against floating-point undershoot of the square root.
        while (side * side < count) side++
        return side
    }

    /** Texture side for the SH data texture: three float texels per splat. */
    fun shTextureSize(count: Int): Int = textureSize(count * SH_TEXELS_PER_SPLAT)

    /** Texture side for the rotation+scale texture: two float texels per splat. */
    fun covarianceTextureSize(count: Int): Int = textureSize(count * COVARIANCE_TEXELS_PER_SPLAT)

    /**
     * Splits `0 until count` into consecutive ranges of at most [MAX_INSTANCES_PER_BATCH].
     */
    fun batchRanges(count: Int): List<IntRange> {
        require(count >= 0) { "count must be >= 0, was $count" }
        if (count == 0) return emptyList()
        // Example: 70000 splats give 0..32766, 32767..65533 and 65534..69999; only the last range
        // can be shorter than the limit.
        return (0 until count step MAX_INSTANCES_PER_BATCH).map { first ->
            first until minOf(first + MAX_INSTANCES_PER_BATCH, count)
        }
    }

    /**
     * Instances of a batch that hold real splats for a cloud of [splatCount] splats.
     */
    fun visibleInBatch(splatCount: Int, batch: IntRange): Int =
        (splatCount - batch.first).coerceIn(0, batch.count())

    /**
     * A direct float buffer for [floats] floats, reusing [reuse] when it already has the
     * capacity.
     */
    fun buffer(floats: Int, reuse: FloatBuffer? = null): FloatBuffer {
        // A reused buffer comes back as it is, not cleared, so texels past the ones written keep
        // their earlier data.
        reuse?.let {
            if (it.capacity() >= floats) return it
        }
        // Native byte order; a fresh direct buffer starts zero-filled.
        return ByteBuffer
            .allocateDirect(floats * Float.SIZE_BYTES)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
    }

    /**
     * Checks lengths only; each entry of order must also be a valid splat id, since it indexes
     * positions and scales directly.
     */
    private fun requireOrder(count: Int, order: IntArray, textureSize: Int) {
        require(order.size == count) {
            "order must have one entry per splat: expected $count, was ${order.size}"
        }
        require(textureSize * textureSize >= count) {
            "textureSize $textureSize (${textureSize * textureSize} texels) < count $count"
        }
    }

    // --- geometry texture: [position.xyz, maxScale] -----------------------------------------

    /**
     * Packs positions and the largest axis scale per splat, in [order].
     *
     * @param order  splat id for each texel.
     * @param reuse  an earlier return value to write into.
     */
    fun packPositionScale(
        positions: FloatArray,
        scales: FloatArray,
        count: Int,
        order: IntArray,
        textureSize: Int,
        reuse: FloatBuffer? = null,
    ): FloatBuffer {
        requireOrder(count, order, textureSize)
        // Sized for the whole square, so texels from count up to side² are left as they were.
        val data = buffer(textureSize * textureSize * FLOATS_PER_TEXEL, reuse)
        for (texel in 0 until count) {
            val splat = order[texel]
            val at = texel * FLOATS_PER_TEXEL
            data.put(at, positions[splat * 3])
            data.put(at + 1, positions[splat * 3 + 1])
            data.put(at + 2, positions[splat * 3 + 2])
            data.put(at + 3, maxScale(scales, splat))
        }
        return data
    }

    // --- colour texture: [color.rgb, opacity] ------------------------------------------------

    /**
     * Packs RGB colour and opacity per splat, in [order].
     *
     * @param colors     RGB floats, 3 per splat.
     * @param opacities  one per splat.
     * @param reuse      an earlier return value to write into.
     */
    fun packColorOpacity(
        colors: FloatArray,
        opacities: FloatArray,
        count: Int,
        order: IntArray,
        textureSize: Int,
        reuse: FloatBuffer? = null,
    ): FloatBuffer {
        requireOrder(count, order, textureSize)
        val data = buffer(textureSize * textureSize * FLOATS_PER_TEXEL, reuse)
        for (texel in 0 until count) {
            val splat = order[texel]
            val at = texel * FLOATS_PER_TEXEL
            data.put(at, colors[splat * 3])
            data.put(at + 1, colors[splat * 3 + 1])
            data.put(at + 2, colors[splat * 3 + 2])
            data.put(at + 3, opacities[splat])
        }
        return data
    }

    // --- instance index texture -----------------------------------------------------------

    /**
     * One float per texel: texel `k` holds the splat id at position `k` of [order].
     */
    fun packIndex(
        order: IntArray,
        textureSize: Int,
        reuse: FloatBuffer? = null,
    ): FloatBuffer {
        require(textureSize * textureSize >= order.size) {
            "textureSize $textureSize (${textureSize * textureSize} texels) < count ${order.size}"
        }
        val data = buffer(textureSize * textureSize, reuse)
        // Absolute puts ignore the buffer position. Not every id above 2^24 (16,777,216) converts
        // to Float exactly.
        for (i in order.indices) data.put(i, order[i].toFloat())
        return data
    }

    // --- SH data texture ------------------------------------------------------------------

    /**
     * Packs the SH data texture in splat order: each splat's 9 floats fill the `xyz` of three
     * consecutive texels, `w` is left untouched.
     *
     * @param sh  9 floats per splat.
     */
    fun packSh(
        sh: FloatArray,
        count: Int,
        textureSize: Int,
    ): FloatBuffer {
        require(sh.size >= count * SH1_FLOATS_PER_SPLAT) {
            "sh must hold 9 floats per splat: expected ${count * SH1_FLOATS_PER_SPLAT}, was ${sh.size}"
        }
        require(textureSize * textureSize >= count * SH_TEXELS_PER_SPLAT) {
            "textureSize $textureSize < ${count * SH_TEXELS_PER_SPLAT} texels needed"
        }
        // Always a fresh buffer, so the untouched w of every texel reads 0.
        val data = buffer(textureSize * textureSize * FLOATS_PER_TEXEL)
        for (splat in 0 until count) {
            val base = splat * SH1_FLOATS_PER_SPLAT
            for (texel in 0 until SH_TEXELS_PER_SPLAT) {
                // Packed by splat id, not by any order. Example: splat 2, texel 1 writes at float
                // (2*3+1)*4 = 28 from sh[21..23].
                val at = (splat * SH_TEXELS_PER_SPLAT + texel) * FLOATS_PER_TEXEL
                val from = base + texel * 3
                data.put(at, sh[from])
                data.put(at + 1, sh[from + 1])
                data.put(at + 2, sh[from + 2])
            }
        }
        return data
    }

    // --- covariance texture: [rotation, scale.xyz] ---------------------------------------------

    /**
     * Packs the normalised rotation and the scale, two RGBA float texels per splat. The
     * rotation keeps its stored component order; a degenerate rotation packs as `(0, 0, 0, 1)`.
     *
     * @param rotations  4 floats per splat.
     * @param scales     3 floats per splat.
     */
    fun packCovariance(
        rotations: FloatArray,
        scales: FloatArray,
        count: Int,
        textureSize: Int,
    ): FloatBuffer {
        require(rotations.size >= count * 4) { "rotations must hold 4 floats per splat" }
        require(scales.size >= count * 3) { "scales must hold 3 floats per splat" }
        require(textureSize * textureSize >= count * COVARIANCE_TEXELS_PER_SPLAT) {
            "textureSize $textureSize < ${count * COVARIANCE_TEXELS_PER_SPLAT} texels needed"
        }
        val data = buffer(textureSize * textureSize * FLOATS_PER_TEXEL)
        for (splat in 0 until count) {
            val q0 = rotations[splat * 4]
            val q1 = rotations[splat * 4 + 1]
            val q2 = rotations[splat * 4 + 2]
            val q3 = rotations[splat * 4 + 3]
            val norm = sqrt(q0 * q0 + q1 * q1 + q2 * q2 + q3 * q3)
            // Below the threshold the rotation counts as degenerate: the first three components
            // become 0 and the fourth is forced to 1.
            val inv = if (norm > 1e-12f) 1f / norm else 0f
            // The second texel's w is never written and stays 0 in the fresh buffer.
            var at = splat * COVARIANCE_TEXELS_PER_SPLAT * FLOATS_PER_TEXEL
            data.put(at, q0 * inv)
            data.put(at + 1, q1 * inv)
            data.put(at + 2, q2 * inv)
            data.put(at + 3, if (inv != 0f) q3 * inv else 1f)
            at += FLOATS_PER_TEXEL
            data.put(at, scales[splat * 3])
            data.put(at + 1, scales[splat * 3 + 1])
            data.put(at + 2, scales[splat * 3 + 2])
        }
        return data
    }

    // --- CPU depth sort -------------------------------------------------------------------

    /**
     * Returns the splat ids ordered **back to front** by squared distance to the camera.
     */
    fun sortBackToFront(
        positions: FloatArray,
        count: Int,
        camX: Float,
        camY: Float,
        camZ: Float,
    ): IntArray {
        require(positions.size >= count * 3) {
            "positions must hold 3 floats per splat: expected >= ${count * 3}, was ${positions.size}"
        }
        // One long per element: distance in the high 32 bits, splat id in the low 32.
        val keys = LongArray(count) { splat ->
            val dx = positions[splat * 3] - camX
            val dy = positions[splat * 3 + 1] - camY
            val dz = positions[splat * 3 + 2] - camZ
            // The squared distance is non-negative, so its raw bits order like its value.
            val dist = (dx * dx + dy * dy + dz * dz).toRawBits()
            (dist.toLong() shl 32) or splat.toLong()
        }
        // Keys are non-negative longs, so ascending order is by distance, with ties going to the
        // lower splat id first. After the reversal the higher id comes first among equal
        // distances.
        keys.sort() // ascending == near to far
        // Emit in reverse so the farthest splat comes first.
        return IntArray(count) { texel -> (keys[count - 1 - texel] and 0xffffffffL).toInt() }
    }

    // --- spatial batch bounds ------------------------------------------------------------

    /**
     * AABB of the whole cloud, packed `[cx,cy,cz,hx,hy,hz]`, each splat widened by three times
     * its largest scale.
     */
    fun boundingBox(positions: FloatArray, scales: FloatArray, count: Int): FloatArray = bounds(
        positions,
        scales,
        order = IntArray(count) { it },
        first = 0,
        end = count,
    )

    /** One AABB per batch of [order], packed like [boundingBox]. */
    fun batchBounds(
        positions: FloatArray,
        scales: FloatArray,
        order: IntArray,
        batches: List<IntRange>,
    ): List<FloatArray> = batches.map { bounds(positions, scales, order, it.first, it.last + 1) }

    private fun bounds(
        positions: FloatArray,
        scales: FloatArray,
        order: IntArray,
        first: Int,
        end: Int,
    ): FloatArray {
        // An empty range gives a box of half size 1 at the origin rather than infinite bounds.
        if (first >= end) return floatArrayOf(0f, 0f, 0f, 1f, 1f, 1f)
        var minX = Float.POSITIVE_INFINITY
        var minY = Float.POSITIVE_INFINITY
        var minZ = Float.POSITIVE_INFINITY
        var maxX = Float.NEGATIVE_INFINITY
        var maxY = Float.NEGATIVE_INFINITY
        var maxZ = Float.NEGATIVE_INFINITY
        for (texel in first until end) {
            val splat = order[texel]
            // The padding is three times the largest scale, the same value as CULL_SIGMA.
            val pad = maxScale(scales, splat) * CULL_SIGMA
            val x = positions[splat * 3]
            val y = positions[splat * 3 + 1]
            val z = positions[splat * 3 + 2]
            minX = minOf(minX, x - pad)
            maxX = maxOf(maxX, x + pad)
            minY = minOf(minY, y - pad)
            maxY = maxOf(maxY, y + pad)
            minZ = minOf(minZ, z - pad)
            maxZ = maxOf(maxZ, z + pad)
        }
        // Half extents never fall below 1e-4, so a lone zero-scale splat still gets a non-flat
        // box. Example: x from -1 to 3 gives centre 1 and half extent 2.
        return floatArrayOf(
            (minX + maxX) / 2f,
            (minY + maxY) / 2f,
            (minZ + maxZ) / 2f,
            maxOf((maxX - minX) / 2f, 1e-4f),
            maxOf((maxY - minY) / 2f, 1e-4f),
            maxOf((maxZ - minZ) / 2f, 1e-4f),
        )
    }

    private fun maxScale(scales: FloatArray, splat: Int): Float =
        maxOf(scales[splat * 3], scales[splat * 3 + 1], scales[splat * 3 + 2])

    /**
     * The 6 frustum planes of a column-major clip matrix, as `[a,b,c,d]` with the inside
     * half-space at `a*x + b*y + c*z + d >= 0`: `row3 + row_i` and `row3 - row_i`.
     */
    fun frustumPlanes(viewProjection: FloatArray): FloatArray {
        require(viewProjection.size >= 16) { "viewProjection must have 16 elements" }
        // Planes are not normalised. The cull test only compares signs, and scaling does not
        // change them.
        val planes = FloatArray(24)
        // The planes come in pairs for x, y and z, with the + plane of each pair first.
        val axis = intArrayOf(0, 0, 1, 1, 2, 2)
        val sign = intArrayOf(1, -1, 1, -1, 1, -1)
        for (i in 0 until 6) {
            val a = axis[i]
            val s = sign[i]
            for (j in 0 until 4) {
                // Column-major: element (row r, column c) sits at c*4 + r, so j*4+3 reads row 3
                // and j*4+a reads row a of column j.
                planes[i * 4 + j] = viewProjection[j * 4 + 3] + s * viewProjection[j * 4 + a]
            }
        }
        return planes
    }

    /** A box is culled only if it lies wholly outside one plane — a partially visible one is kept. */
    fun isOutsideFrustum(planes: FloatArray, box: FloatArray): Boolean {
        require(planes.size >= 24) { "planes must hold 6 x 4 floats" }
        for (i in 0 until 6) {
            val a = planes[i * 4]
            val b = planes[i * 4 + 1]
            val c = planes[i * 4 + 2]
            val d = planes[i * 4 + 3]
            val signedDistance = a * box[0] + b * box[1] + c * box[2] + d
            // This is the box's half extents projected onto the plane normal. With an unnormalised
            // plane, both terms scale by the same length.
            val radius = abs(a) * box[3] + abs(b) * box[4] + abs(c) * box[5]
            // Only when even the corner farthest along the normal is behind the plane is the whole
            // box outside. Boxes near a frustum corner can still pass, so the test may keep too
            // many boxes but never drops a visible one.
            if (signedDistance + radius < 0f) return true
        }
        return false
    }
}
