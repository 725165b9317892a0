package dev.zenmevan.capture.splat

import dev.zenmevan.capture.SpzNative
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Decodes SPZ version-4 files through the native [SpzNative] library into the float layouts
 * that [ShSplatBuffers] and the splat cloud read.
 */
object SplatDecoding {

    /** Splats decoded per native call; progress is reported after each range. */
    private const val RANGE = 65_536

    /**
     * Positions, linear scales and RGB colours hold 3 floats per splat, rotations 4 (x, y, z, w),
     * opacities 1 in 0..1; [sh] holds the 9 degree-1 values per splat, null for SH degree 0.
     */
    class Decoded(
        val count: Int,
        val positions: FloatArray,
        val scales: FloatArray,
        val rotations: FloatArray,
        val colors: FloatArray,
        val opacities: FloatArray,
        val sh: FloatArray?,
    )

    /** Decodes the whole file at [path]; a file that is not SPZ version 4 throws an IOException. */
    fun decode(path: String): Decoded = decodeRanges(path, {}) { _, _ -> }

    /** Decodes off the caller's thread, reporting splats done of the total after each range. */
    suspend fun decodeFile(path: String, progress: (done: Int, total: Int) -> Unit): Decoded =
        withContext(Dispatchers.Default) { decodeRanges(path, { ensureActive() }, progress) }

    private inline fun decodeRanges(
        path: String,
        checkActive: () -> Unit,
        progress: (done: Int, total: Int) -> Unit,
    ): Decoded {
        val handle = SpzNative.openSpz(path)
        if (handle == 0L) throw IOException("Not an SPZ v4 file: $path")
        try {
            val count = SpzNative.splatCount(handle)
            val sh = if (SpzNative.shDegree(handle) > 0) FloatArray(count * ShSplatBuffers.SH1_FLOATS_PER_SPLAT) else null
            val decoded = Decoded(
                count, FloatArray(count * 3), FloatArray(count * 3), FloatArray(count * 4),
                FloatArray(count * 3), FloatArray(count), sh,
            )
            var done = 0
            while (done < count) {
                checkActive()
                val decodedNow = decoded.run {
                    SpzNative.decodeRange(handle, done, minOf(RANGE, count - done), positions, scales, rotations, colors, opacities, sh ?: FloatArray(0))
                }
                if (decodedNow <= 0) throw IOException("SPZ decoding stopped at splat $done of $count")
                done += decodedNow
                progress(done, count)
            }
            return decoded
        } finally {
            SpzNative.closeSpz(handle)
        }
    }
}
