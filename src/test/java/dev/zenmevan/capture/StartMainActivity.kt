/*
 * Starts MainActivity on a 411×891 dp screen with native graphics and hands it to showScreen,
 * which StartSplatViewer also uses. showScreen runs the looper in 20 steps of 100 ms and prints
 * every text in each Compose root's semantics tree. It then draws the root view into a bitmap
 * saved as a PNG.
 */
package dev.zenmevan.capture

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** README launcher (not part of the test run): `-Dtest=StartMainActivity [-Dshot=file.png]`. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartMainActivity {
    @Test fun start() = showScreen(Robolectric.buildActivity(MainActivity::class.java).setup().get(), "target/main.png")
}

/** Lets the activity settle, prints every text on screen and saves the window as a PNG (-Dshot). */
internal fun showScreen(activity: Activity, defaultShot: String) {
    repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
    val root = activity.window.decorView.rootView
    // The unmerged tree prints each text of a merged element on its own line.
    composeRoots(root).forEach { printTexts(it.semanticsOwner.unmergedRootSemanticsNode) }
    // Sized from the laid-out root view; createBitmap rejects a zero width or height.
    val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
    root.draw(Canvas(bitmap))
    // The -Dshot property wins over the default; a relative path resolves against the working
    // directory.
    val shot = File(System.getProperty("shot") ?: defaultShot).absoluteFile
    shot.parentFile?.mkdirs()
    shot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    println("Screenshot: $shot")
}

/**
 * Depth-first, so nested Compose roots are collected as well as the top one.
 */
private fun composeRoots(view: View): List<ViewRootForTest> =
    (if (view is ViewRootForTest) listOf(view) else emptyList()) +
        ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { composeRoots(group.getChildAt(it)) } } ?: emptyList())

private fun printTexts(node: SemanticsNode) {
    node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("Text: $it") }
    node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("Field: $it") }
    node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("Description: $it") }
    node.children.forEach(::printTexts)
}
