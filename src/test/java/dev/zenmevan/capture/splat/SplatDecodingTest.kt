/*
 * Checks SplatDecoding against files written by SpzTestFiles. Each SAMPLE value must come back
 * within a tolerance set by its quantisation step, and progress must be reported. A degree 0 file
 * must carry no SH. Plain text and a version 3 file must fail with an IOException whose message
 * names SPZ v4.
 */
package dev.zenmevan.capture.splat

import dev.zenmevan.capture.SpzTestFiles
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Robolectric's sandbox, since Dispatchers.Default outside it initialises android.os.Build (on the
// class path) and breaks the Robolectric tests that run after it in the same JVM.
@RunWith(RobolectricTestRunner::class)
class SplatDecodingTest {
    @get:Rule val folder = TemporaryFolder()

    /**
     * Tolerances are relative above magnitude 1: the position 100 with 2e-4 may be off by 0.02.
     */
    private fun assertNear(expected: FloatArray, actual: FloatArray, at: Int, tolerance: Float, what: String) =
        expected.forEachIndexed { k, value ->
            assertEquals("$what[${at + k}]", value, actual[at + k], tolerance * maxOf(1f, kotlin.math.abs(value)))
        }

    @Test
    fun decodesAnSpzV4FileToTheValuesItHolds() = runBlocking {
        val file = SpzTestFiles.write(folder.newFile("model.spz"))
        val progress = mutableListOf<Pair<Int, Int>>()
        val decoded = SplatDecoding.decodeFile(file.path) { done, total -> progress += done to total }

        assertEquals(3, decoded.count)
        // Three splats yield exactly one progress report, done 3 of total 3.
        assertEquals(listOf(3 to 3), progress)
        SpzTestFiles.SAMPLE.forEachIndexed { i, splat ->
            assertNear(splat.position, decoded.positions, i * 3, 2e-4f, "position")
            // Scales are stored in steps of 1/16 in ln, so rounding can be off by a factor
            // e^(1/32), about 3.2%.
            assertNear(splat.scale, decoded.scales, i * 3, 0.04f, "scale")
            assertNear(splat.rotation, decoded.rotations, i * 4, 5e-3f, "rotation")
            assertNear(splat.color, decoded.colors, i * 3, 5e-3f, "color")
            // One opacity byte is 1/255 ≈ 0.0039, so rounding error stays under 0.002.
            assertNear(floatArrayOf(splat.opacity), decoded.opacities, i, 3e-3f, "opacity")
            // SH steps are 1/128 ≈ 0.0078, half of which is inside 5e-3.
            assertNear(splat.sh, decoded.sh!!, i * 9, 5e-3f, "sh")
        }
        // SH degree 0 has no SH values.
        val plain = SplatDecoding.decode(SpzTestFiles.write(folder.newFile("plain.spz"), shDegree = 0).path)
        assertEquals(3, plain.count)
        assertNull(plain.sh)
        // Offset 6 is the third splat's x.
        assertNear(SpzTestFiles.SAMPLE[2].position, plain.positions, 6, 2e-4f, "position")
    }

    @Test
    fun filesThatAreNotSpzV4FailWithAMessage() {
        val text = folder.newFile("notes.spz").apply { writeText("just some text, not a splat model") }
        val version3 = SpzTestFiles.write(folder.newFile("v3.spz"), version = 3)
        for (file in listOf(text, version3)) {
            try {
                SplatDecoding.decode(file.path)
                fail("decoded ${file.name}")
            } catch (expected: IOException) {
                assertTrue(expected.message, expected.message!!.startsWith("Not an SPZ v4 file"))
            }
        }
    }
}
