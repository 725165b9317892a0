package dev.zenmevan.capture

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.core.view.children
import androidx.test.core.app.ApplicationProvider
import dev.zenmevan.capture.splat.ShSplatNode
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplatViewerActivityTest {
    @get:Rule val folder = TemporaryFolder()

    private fun open(file: File): Activity = Robolectric.buildActivity(
        SplatViewerActivity::class.java,
        Intent(ApplicationProvider.getApplicationContext(), SplatViewerActivity::class.java)
            .putExtra(SplatViewerActivity.MODEL_PATH, file.path),
    ).setup().get()

    private fun findRoot(view: View): ViewRootForTest? =
        view as? ViewRootForTest ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull { findRoot(it) }

    private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

    private fun nodes(activity: Activity) = findRoot(activity.window.decorView)!!.semanticsOwner.rootSemanticsNode.all()

    private fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text } ?: ""

    /** Runs frames (the decode runs off the main thread) until some text on screen starts with [prefix]. */
    private fun awaitText(activity: Activity, prefix: String): String {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            nodes(activity).map { it.text() }.firstOrNull { it.startsWith(prefix) }?.let { return it }
            Thread.sleep(5)
        }
        fail("no text starting with $prefix in ${nodes(activity).map { it.text() }}")
        error("unreachable")
    }

    private fun click(node: SemanticsNode) {
        node.config[SemanticsActions.OnClick].action!!.invoke()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    @Test
    fun opensAnSpzFileAndReportsItsSplats() {
        val activity = open(SpzTestFiles.write(folder.newFile("model.spz")))
        val status = awaitText(activity, "3 splats")
        assertTrue(status, Regex("3 splats • SPZ v4 • SH=true • Vulkan 1.1=(true|false)").matches(status))
    }

    @Test
    fun reportsTheDecodeFailureOfANonSpzFile() {
        val activity = open(folder.newFile("notes.spz").apply { writeText("not a splat model") })
        assertTrue(awaitText(activity, "Decode failed: ").contains("SPZ"))
    }

    @Test
    fun theControlsReachTheNodeAndThePreferences() {
        // The node is found as the value of the state the viewer publishes it in.
        var node: ShSplatNode? = null
        val observer = Snapshot.registerApplyObserver { changed, _ ->
            changed.forEach { (it as? State<*>)?.value?.let { value -> if (value is ShSplatNode) node = value } }
        }
        val activity = open(SpzTestFiles.write(folder.newFile("model.spz")))
        awaitText(activity, "3 splats")
        observer.dispose()
        val shNode = checkNotNull(node) { "no ShSplatNode was published" }
        assertEquals(1f, shNode.shEnabled, 0f)
        assertEquals(1f, shNode.anisotropic, 0f)

        click(nodes(activity).first { it.text().startsWith("Show controls") })
        // Aniso, then SH.
        nodes(activity).filter { it.config.getOrNull(SemanticsProperties.Role) == Role.Switch }.forEach(::click)
        click(nodes(activity).first { it.text() == "Batch" })
        val sliders = nodes(activity).filter { it.config.getOrNull(SemanticsActions.SetProgress) != null }
        sliders[0].config[SemanticsActions.SetProgress].action!!.invoke(2.5f)
        sliders[1].config[SemanticsActions.SetProgress].action!!.invoke(1f)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

        assertEquals(0f, shNode.anisotropic, 0f)
        assertEquals(0f, shNode.shEnabled, 0f)
        assertEquals(1f, shNode.debugMode, 0f)
        assertEquals(2.5f, shNode.halfExtentSigma, 1e-4f)
        val preferences = activity.getSharedPreferences("splat_viewer", Context.MODE_PRIVATE)
        assertEquals(2.5f, preferences.getFloat("half_extent_sigma", 0f), 1e-4f)
        assertEquals(1f, preferences.getFloat("exposure_ev", 0f), 1e-4f)
    }
}
