/*
 * Builds SPZ files for the tests from lists of splats. write() quantises each splat into up to six
 * byte streams: positions, alphas, colours, scales, rotations and SH, with the SH stream dropped
 * for degree 0. It then writes a header of 32 bytes plus 16 per stream, followed by one frame per
 * stream in the same order. SAMPLE is the default model, and its values are what the decoding
 * tests compare against.
 */
package dev.zenmevan.capture

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.roundToInt
import kotlin.math.sqrt

/** Writes small SPZ files for tests (streams under 128 KiB): zstd frames of one raw block, 12 fractional bits. */
object SpzTestFiles {
    /** One splat as the decoder returns it: rotation x, y, z, w; colour and opacity in 0..1. */
    class Splat(
        val position: FloatArray,
        val scale: FloatArray,
        val rotation: FloatArray,
        val color: FloatArray,
        val opacity: Float,
        val sh: FloatArray = FloatArray(9),
    )

    /** Three splats with distinct values and SH. */
    val SAMPLE = listOf(
        Splat(floatArrayOf(0.5f, -1.25f, 2f), floatArrayOf(0.1f, 0.2f, 0.05f), floatArrayOf(0f, 0f, 0f, 1f),
            floatArrayOf(0.9f, 0.5f, 0.2f), 0.8f, FloatArray(9) { it / 10f - 0.4f }),
        Splat(floatArrayOf(-3f, 0.001f, 7.5f), floatArrayOf(0.01f, 0.5f, 1f), floatArrayOf(0.5f, -0.5f, 0.5f, 0.5f),
            floatArrayOf(0.1f, 0.7f, 0.4f), 0.3f, FloatArray(9) { 0.5f - it / 9f }),
        Splat(floatArrayOf(100f, -200f, 0f), floatArrayOf(0.3f, 0.3f, 0.3f), floatArrayOf(0.8f, 0f, 0.6f, 0f),
            floatArrayOf(0.5f, 0.5f, 0.5f), 1f, FloatArray(9) { if (it % 2 == 0) 0.25f else -0.75f }),
    )

    fun write(file: File, splats: List<Splat> = SAMPLE, shDegree: Int = 1, version: Int = 4): File {
        val n = splats.size
        val positions = ByteArrayOutputStream()
        val alphas = ByteArrayOutputStream()
        val colors = ByteArrayOutputStream()
        val scales = ByteArrayOutputStream()
        val rotations = ByteBuffer.allocate(n * 4).order(ByteOrder.LITTLE_ENDIAN)
        val sh = ByteArrayOutputStream()
        // Rounded and clamped to 0..255; roundToInt rounds halves up, so a colour of 0.5 gives
        // 127.5 and byte 128.
        fun byte(value: Float) = value.roundToInt().coerceIn(0, 255)
        for (splat in splats) {
            for (axis in 0 until 3) {
                // Signed 24-bit fixed point, written low byte first since write keeps only the low
                // 8 bits: 0.5 gives 2048, bytes 0, 8, 0.
                val fixed = (splat.position[axis] * 4096f).roundToInt()
                positions.write(fixed); positions.write(fixed shr 8); positions.write(fixed shr 16)
                colors.write(byte(((splat.color[axis] - 0.5f) / 0.28209479f * 0.15f + 0.5f) * 255f))
                // A scale of 0.1 gives (ln 0.1 + 10) · 16 ≈ 123.2, stored as 123.
                scales.write(byte((ln(splat.scale[axis]) + 10f) * 16f))
            }
            alphas.write(byte(splat.opacity * 255f))
            // Smallest three: largest component's index on top, then (sign, 9-bit magnitude) for the rest.
            val q = splat.rotation
            val largest = q.indices.maxBy { abs(q[it]) }
            // A quaternion and its negation are the same rotation, so the others are flipped to
            // make the largest component positive, which then need not be stored.
            val sign = if (q[largest] < 0f) -1f else 1f
            var bits = largest
            for (c in 0 until 4) if (c != largest) {
                val value = q[c] * sign
                // No other component of a unit quaternion exceeds √0.5, so magnitudes map to
                // 0..511; the third sample (0.8, 0, 0.6, 0) stores index 0 and 434 for 0.6.
                bits = (bits shl 10) or ((if (value < 0f) 1 else 0) shl 9) or (abs(value) / sqrt(0.5f) * 511f).roundToInt()
            }
            rotations.putInt(bits)
            // Nine SH bytes per splat whenever the degree is above zero; 0.5 becomes 192.
            if (shDegree > 0) for (k in 0 until 9) sh.write(byte(splat.sh[k] * 128f + 128f))
        }
        val streams = listOfNotNull(positions.toByteArray(), alphas.toByteArray(), colors.toByteArray(),
            scales.toByteArray(), rotations.array(), sh.toByteArray().takeIf { shDegree > 0 })
        // The fixed part fills 32 bytes: three ints, four single bytes, one more int and 12 zero
        // bytes; each stream then appends its frame length and its raw length.
        val header = ByteBuffer.allocate(32 + 16 * streams.size).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(0x5053474e).putInt(version).putInt(n)
            .put(shDegree.toByte()).put(12.toByte()).put(0.toByte()).put(streams.size.toByte()).putInt(32).put(ByteArray(12))
        val frames = streams.map { stream ->
            // A zstd frame: single segment with an 8-byte content size, then one raw last block.
            ByteBuffer.allocate(16 + stream.size).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(0xFD2FB528.toInt()).put(0xE0.toByte()).putLong(stream.size.toLong())
                .put((1 or (stream.size shl 3)).toByte()).put((stream.size shr 5).toByte())
                .put((stream.size shr 13).toByte()).put(stream).array()
                .also { header.putLong(it.size.toLong()).putLong(stream.size.toLong()) }
        }
        file.parentFile?.mkdirs()
        file.outputStream().use { out -> out.write(header.array()); frames.forEach(out::write) }
        return file
    }
}
