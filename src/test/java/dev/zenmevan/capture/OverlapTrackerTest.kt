/*
 * Checks that OverlapTracker, through native OpenCV under Robolectric, matches two generated
 * frames that differ by a horizontal shift. The first observe has no reference and reports
 * first_frame. accept stores that frame as the reference, and the second observe must find an edge
 * to it with no failure reason.
 */
package dev.zenmevan.capture

import java.util.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The host's native OpenCV (4.10, as the AAR's Java classes) loads and matches two overlapping frames. */
@RunWith(RobolectricTestRunner::class)
class OverlapTrackerTest {
    @Test fun overlappingFramesMatchThroughNativeOpenCv() {
        val random = Random(7)
        // A fixed seed gives a repeatable 24 by 41 grid of grey levels, each filling an 8 by 8
        // pixel block. The 41st column covers the shift: (319 + 5) / 8 = 40.
        val blocks = Array(24) { IntArray(41) { random.nextInt(256) } }
        fun frame(t: Long, shift: Int, path: String) = FrameObservation(
            t, true, FloatArray(16) { if (it % 5 == 0) 1f else 0f }, 300f, 300f, 160f, 90f, 320, 180,
            estimatorLuma = ByteArray(320 * 180) { i -> blocks[i / 320 / 8][(i % 320 + shift) / 8].toByte() },
            estimatorLumaWidth = 320, estimatorLumaHeight = 180, imagePath = path,
        )
        val tracker = OverlapTracker()
        val first = frame(1_000_000_000L, 0, "a.jpg")
        assertEquals("first_frame", tracker.observe(first).diagnostic!!.bestEdge.reason)
        tracker.accept(first)
        // A shift of 5 moves the image 5 pixels left, so most blocks still overlap the first
        // frame.
        val edge = tracker.observe(frame(1_100_000_000L, 5, "b.jpg")).diagnostic!!.bestEdge
        // Matched and put through the geometry (no "too_few_matches" / "geometric_estimation_failed").
        assertEquals("a.jpg", edge.referencePath)
        assertNull(edge.reason)
    }
}
