/*
 * Robolectric tests of the splat viewer activity. Each test opens it through viewer() with a
 * file's path under MODEL_PATH and polls the semantics tree until a status text appears, since
 * decoding runs off the main thread. Later steps press controls by their text or by semantics
 * actions. They then check the status line, the ShSplatNode the viewer publishes in Compose state,
 * and the "splat_viewer" shared preferences.
 */
package dev.zenmevan.capture

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import dev.zenmevan.capture.splat.ShSplatNode
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplatViewerActivityTest {
    @get:Rule val folder = TemporaryFolder()

    private fun viewer(file: File, block: WindowDriver.(SplatViewerActivity) -> Unit) = withWindow(
        Intent(ApplicationProvider.getApplicationContext(), SplatViewerActivity::class.java)
            .putExtra(SplatViewerActivity.MODEL_PATH, file.path),
        block,
    )

    /** Runs frames (the decode runs off the main thread) until some text on screen starts with [prefix]. */
    private fun WindowDriver.awaitText(prefix: String): String {
        // The condition and the returned text use the same prefix test, so the first matching text
        // comes back once any exists.
        await("a text starting with $prefix") { texts().any { it.startsWith(prefix) } }
        return texts().first { it.startsWith(prefix) }
    }

    @Test
    fun opensAnSpzFileAndReportsItsSplats() {
        viewer(SpzTestFiles.write(folder.newFile("model.spz"))) {
            val status = awaitText("3 splats")
            // The Vulkan flag may be true or false, so the check holds whatever the Robolectric
            // environment reports.
            assertTrue(status, Regex("3 splats • SPZ v4 • SH=true • Vulkan 1.1=(true|false)").matches(status))
        }
    }

    @Test
    fun reportsTheDecodeFailureOfANonSpzFile() {
        viewer(folder.newFile("notes.spz").apply { writeText("not a splat model") }) {
            // Only the prefix and the word SPZ somewhere in that same text are required, not the
            // full decoder message.
            assertTrue(awaitText("Decode failed: ").contains("SPZ"))
        }
    }

    @Test
    fun eachPickOfOpenSpzIsDecodedAndShown() {
        viewer(SpzTestFiles.write(folder.newFile("model.spz"))) { activity ->
            awaitText("3 splats")
            // The control panel is hidden at first; the substring match lets the button's text
            // hold more than these words.
            click(node("Show controls", substring = true))
            for (count in 1..2) {
                click("Open SPZ")
                // take(count) gives one and then two splats, so each awaited status differs from
                // the first model's 3 and proves that this pick was decoded.
                val picked = SpzTestFiles.write(folder.newFile("pick$count.spz"), SpzTestFiles.SAMPLE.take(count))
                // The click has started an activity for result; its intent is handed back with
                // RESULT_OK and the picked file's Uri, as a picker would.
                val request = shadowOf(activity).nextStartedActivityForResult.intent
                shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
                awaitText("$count splats")
            }
        }
    }

    @Test
    fun theControlsReachTheNodeAndThePreferences() {
        // The node is found as the value of the state the viewer publishes it in.
        var node: ShSplatNode? = null
        // Registered before the viewer starts so the first publication is seen; each applied state
        // whose value is an ShSplatNode overwrites node, so the last one wins.
        val observer = Snapshot.registerApplyObserver { changed, _ ->
            changed.forEach { (it as? State<*>)?.value?.let { value -> if (value is ShSplatNode) node = value } }
        }
        viewer(SpzTestFiles.write(folder.newFile("model.spz"))) { activity ->
            awaitText("3 splats")
            // Disposed once the status shows, so later state changes can no longer replace the
            // node under test.
            observer.dispose()
            val shNode = checkNotNull(node) { "no ShSplatNode was published" }
            assertEquals(1f, shNode.shEnabled, 0f)
            assertEquals(1f, shNode.anisotropic, 0f)

            click(node("Show controls", substring = true))
            // Aniso, then SH.
            nodes().filter { it.config.getOrNull(SemanticsProperties.Role) == Role.Switch }.forEach { click(it) }
            click("Batch")
            // Sliders in tree order: the assertions below read the first as the half extent sigma
            // and the second as exposure.
            val sliders = nodes().filter { it.config.getOrNull(SemanticsActions.SetProgress) != null }
            sliders[0].config[SemanticsActions.SetProgress].action!!.invoke(2.5f)
            sliders[1].config[SemanticsActions.SetProgress].action!!.invoke(1f)
            idle()

            assertEquals(0f, shNode.anisotropic, 0f)
            assertEquals(0f, shNode.shEnabled, 0f)
            assertEquals(1f, shNode.debugMode, 0f)
            assertEquals(2.5f, shNode.halfExtentSigma, 1e-4f)
            // Both keys default to 0 here, so a value that was never saved fails the checks.
            val preferences = activity.getSharedPreferences("splat_viewer", Context.MODE_PRIVATE)
            assertEquals(2.5f, preferences.getFloat("half_extent_sigma", 0f), 1e-4f)
            assertEquals(1f, preferences.getFloat("exposure_ev", 0f), 1e-4f)
        }
    }
}
