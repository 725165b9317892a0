package dev.zenmevan.capture

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.core.view.children
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Drives a window started with Robolectric through its semantics tree, without a compose test rule:
 * the app's coroutines then resume on the main looper, which only [idle] and [await] run, so a check
 * never meets a layout pass half-way.
 */
internal class WindowDriver(val activity: Activity) {
    private fun findRoot(view: View): ViewRootForTest? =
        view as? ViewRootForTest ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull { findRoot(it) }

    private val root get() = checkNotNull(findRoot(activity.window.decorView)) { "no compose root" }

    private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

    fun nodes(): List<SemanticsNode> = root.semanticsOwner.rootSemanticsNode.all()

    fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    fun texts(): List<String> = nodes().flatMap { it.texts() }

    fun all(text: String, substring: Boolean = false): List<SemanticsNode> =
        nodes().filter { node -> node.texts().any { if (substring) text in it else it == text } }

    fun count(text: String, substring: Boolean = false) = all(text, substring).size

    /** The one node that shows [text], once the window shows it. */
    fun node(text: String, substring: Boolean = false): SemanticsNode {
        await("one node with text $text") { all(text, substring).size == 1 }
        return all(text, substring).single()
    }

    /** Runs 50 ms of the main looper; Robolectric draws nothing, so a root waiting for its draw is laid out on request. */
    fun idle() {
        root.takeIf { it.hasPendingMeasureOrLayout }?.view?.requestLayout()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    fun click(node: SemanticsNode) {
        node.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    fun click(text: String) = click(node(text))

    fun type(label: String, text: String) {
        node(label).config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        idle()
    }

    /** Runs the main looper, and lets the background work it waits for run, until [condition] holds. */
    fun await(what: String, condition: () -> Boolean) {
        val deadline = System.nanoTime() + Duration.ofSeconds(60).toNanos()
        while (!condition()) {
            if (System.nanoTime() > deadline) fail("timed out waiting for $what; on screen: ${texts()}")
            idle()
            Thread.sleep(5)
        }
    }

    /** A one-finger drag across the window, in fractions of its size. */
    fun swipe(from: Offset, to: Offset) {
        val view = root.view
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, step: Int, fraction: Float) {
            val x = (from.x + (to.x - from.x) * fraction) * view.width
            val y = (from.y + (to.y - from.y) * fraction) * view.height
            val event = MotionEvent.obtain(down, down + step * 16L, action, x, y, 0)
            view.dispatchTouchEvent(event)
            event.recycle()
            idle()
        }
        send(MotionEvent.ACTION_DOWN, 0, 0f)
        for (step in 1..10) send(MotionEvent.ACTION_MOVE, step, step / 10f)
        send(MotionEvent.ACTION_UP, 11, 1f)
    }
}

/**
 * Starts [A], runs [block] on its window and closes it again. The main looper then runs out what the
 * closed window left queued: Compose's main dispatcher outlives the test, and work of it that the
 * next test's reset drops would stall every later window in this JVM.
 */
internal inline fun <reified A : Activity> withWindow(intent: Intent? = null, block: WindowDriver.(A) -> Unit) {
    val controller = Robolectric.buildActivity(A::class.java, intent).setup()
    try {
        WindowDriver(controller.get()).block(controller.get())
    } finally {
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }
}
