/*
 * Feeds synthetic MotionEvents into a Compose box whose pointer input passes each gesture to
 * handleTouchGesture, and checks their effect on a shared SplatCameraController and CameraNode.
 * touch() dispatches one event to the Compose root and runs the main looper, so the gesture code
 * sees it before the next event. reset() returns the controller to its start pose between cases,
 * and controller.update applies the result to the camera before each check.
 */
package dev.zenmevan.capture

import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.ViewRootForTest
import androidx.core.view.children
import com.google.android.filament.Engine
import com.google.android.filament.Viewport
import dev.romainguy.kotlin.math.Float3
import io.github.sceneview.node.CameraNode
import kotlin.jvm.internal.Ref
import kotlin.math.sqrt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TouchGestureTest {
    private val center = Float3(0f, 0f, 0f)
    private val camera = CameraNode(Engine.create())
    private val controller = SplatCameraController(center, 3f, 0f, 0f)
    private lateinit var root: View
    /**
     * Taken at each ACTION_DOWN so every later event of the gesture reports the same down time.
     */
    private var downTime = 0L

    private fun findRoot(view: View): View? =
        view.takeIf { it is ViewRootForTest } ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull { findRoot(it) }

    /** Sends one touch event with a finger at each of [points] (pointer ids 0, 1, …). */
    private fun touch(action: Int, vararg points: Pair<Float, Float>) {
        // Advancing the clock 10 ms first gives each event a later time than the one before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        val now = SystemClock.uptimeMillis()
        if (action == MotionEvent.ACTION_DOWN) downTime = now
        val properties = Array(points.size) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(points.size) { MotionEvent.PointerCoords().apply { x = points[it].first; y = points[it].second; pressure = 1f } }
        // Pointer ids equal their index in points; the remaining arguments are zero meta state and
        // buttons, unit precision, zero device and edge flags, the touchscreen source and zero
        // flags.
        val event = MotionEvent.obtain(downTime, now, action, points.size, properties, coords, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0)
        root.dispatchTouchEvent(event)
        event.recycle()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun tap(x: Float, y: Float) {
        touch(MotionEvent.ACTION_DOWN, x to y)
        touch(MotionEvent.ACTION_UP, x to y)
    }

    /** Puts the camera back at distance 3 on +Z, looking at the center, at rest. */
    private fun reset() {
        // Clearing the velocity first stops motion left from the last gesture carrying into the
        // next; update(0f) then moves the camera without advancing time.
        controller.clearVelocity()
        controller.target = center
        controller.distance = 3f
        controller.azim = 0f
        controller.elev = 0f
        controller.update(0f, camera)
    }

    private fun Float3.distanceTo(other: Float3) =
        sqrt((x - other.x) * (x - other.x) + (y - other.y) * (y - other.y) + (z - other.z) * (z - other.z))

    @Test
    fun gesturesMoveTheCameraAndDoubleTapRefocusesOnTheSphere() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            Box(
                Modifier.fillMaxSize().pointerInput(Unit) {
                    // Created once per pointerInput block, outside awaitEachGesture, so the last
                    // tap's time and place survive into the next gesture, which a double tap
                    // needs.
                    val lastTapMs = Ref.LongRef()
                    val lastTapX = Ref.FloatRef()
                    val lastTapY = Ref.FloatRef()
                    awaitEachGesture {
                        handleTouchGesture(controller, 20f, lastTapMs, lastTapX, lastTapY, camera, center, 1f)
                    }
                },
            )
        }
        shadowOf(Looper.getMainLooper()).idle()
        root = findRoot(activity.window.decorView)!!
        // The viewport matches the window so a tap position maps onto the camera's view.
        camera.viewport = Viewport(0, 0, root.width, root.height)
        reset()
        assertEquals(3f, camera.worldPosition.z, 1e-4f)

        // One finger orbits around the target at the same distance.
        touch(MotionEvent.ACTION_DOWN, 100f to 100f)
        touch(MotionEvent.ACTION_MOVE, 200f to 100f)
        touch(MotionEvent.ACTION_UP, 200f to 100f)
        controller.update(1 / 60f, camera)
        // A 100-pixel horizontal drag moves azim by -0.04; with no vertical motion, elev stays
        // exactly 0.
        assertEquals(-0.04f, controller.azim, 1e-5f)
        assertEquals(0f, controller.elev, 0f)
        assertNotEquals(0f, camera.worldPosition.x)
        assertEquals(3f, camera.worldPosition.distanceTo(center), 1e-4f)

        // Two fingers spreading apart zoom in, and moving together pan the target.
        reset()
        touch(MotionEvent.ACTION_DOWN, 100f to 200f)
        // The second finger goes down as pointer index 1, 50 px right of the first.
        touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100f to 200f, 150f to 200f)
        // The fingers spread from 50 to 90 px apart while their midpoint moves 40 px down the
        // screen, from y 200 to 240.
        touch(MotionEvent.ACTION_MOVE, 80f to 240f, 170f to 240f)
        touch(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 80f to 240f, 170f to 240f)
        touch(MotionEvent.ACTION_UP, 80f to 240f)
        controller.update(1 / 60f, camera)
        assertTrue(controller.distance < 3f)
        assertTrue(controller.target.y > 0f)
        assertEquals(0f, controller.azim, 0f)

        // A double tap through the middle refocuses on the near side of the bounding sphere...
        reset()
        tap(root.width / 2f, root.height / 2f)
        tap(root.width / 2f, root.height / 2f)
        // Four 0.1 s updates give the controller 0.4 s to move its target before the check.
        repeat(4) { controller.update(0.1f, camera) }
        // With the camera at z = 3 looking down -Z, the ray through the screen centre meets the
        // near side of the sphere at z = 1.
        assertEquals(1f, controller.target.z, 1e-3f)
        assertEquals(0f, controller.target.x, 1e-3f)

        // ...a single tap does not, and a double tap whose ray misses the sphere takes the ray's
        // point nearest its center.
        reset()
        tap(2f, 2f)
        repeat(4) { controller.update(0.1f, camera) }
        // Zero tolerance: a single tap must leave the target exactly at the center.
        assertEquals(0f, controller.target.distanceTo(center), 0f)
        tap(2f, 2f)
        repeat(4) { controller.update(0.1f, camera) }
        val missed = controller.target.distanceTo(center)
        // The target moves, but stays closer to the center than the camera's distance of 3 and
        // farther than 1.
        assertTrue("$missed", missed > 1f && missed < 3f)
    }
}
