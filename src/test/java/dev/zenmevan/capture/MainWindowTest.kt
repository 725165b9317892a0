/*
 * Exercises the main window and CaptureSessionViewModel under Robolectric on one fixed screen
 * size. The tests cover moving between destinations, choosing and storing a strategy, the
 * session's capture states, draft recovery and saving, failed submission, the overlap HUD line,
 * logs and settings. Window tests run inside withWindow and find nodes by their visible text;
 * view-model tests build CaptureSessionViewModel directly and drive it by method calls. The
 * view-model factory cache is cleared before each test, and CaptureTelemetry.enabled is reset
 * after each.
 */
package dev.zenmevan.capture

import android.app.Application
import android.content.Context
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.zip.ZipFile
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Fixes the SDK level and the screen size, so the window lays out the same way on every run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h891dp")
class MainWindowTest {
    /**
     * This is a getter, so each access returns the current test's Application.
     */
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val preferences get() = app.getSharedPreferences("gaussian_capture", Context.MODE_PRIVATE)

    @Before fun freshViewModelFactory() {
        // The factory behind viewModel() caches the first test's Application; each test has its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    @After fun tearDown() {
        // Telemetry is a global flag that settingsAreKept turns on; without this reset it would
        // carry into later tests.
        CaptureTelemetry.enabled = false
    }

    /**
     * Ones where the index satisfies i % 5 == 0 (indices 0, 5, 10 and 15) make the 4x4 identity
     * pose.
     */
    private fun frame(path: String) = CapturedFrame(
        path, 1_000L, FloatArray(16) { if (it % 5 == 0) 1f else 0f }, 500f, 500f, 320f, 240f, 640, 480, true, 0L, 0, 0f,
    )

    /**
     * Creates a draft with the strategy that find(null) returns, writes its first image file and
     * adds one frame for it. The window then opens on a recovered draft holding one frame.
     */
    private fun plantDraft() = DraftRepository(File(app.filesDir, "drafts")).create(CaptureStrategyRegistry.find(null)).run {
        File(root, "images/frame_000000.jpg").writeBytes(byteArrayOf(1))
        add(frame("images/frame_000000.jpg"))
    }

    /**
     * A new ViewModelProvider on the same activity returns the view model the window already uses,
     * because view models are stored per ViewModelStoreOwner.
     */
    private val MainActivity.session get() = ViewModelProvider(this)[CaptureSessionViewModel::class.java]

    @Test fun windowOpensOnCaptureAndEachDestinationOpens() {
        withWindow<MainActivity> { activity ->
            node("Manual")
            node("Frames 0 / 200", substring = true)
            // The camera permission is refused here, so there is no camera view: Shutter changes nothing.
            click("Shutter")
            assertEquals(CaptureSessionState.IDLE, activity.session.ui.value.sessionState)
            // Each destination click is followed by a node that only that destination shows, which
            // proves the destination opened.
            click("Logs")
            node("Share")
            click("Settings")
            node("Server URL")
            click("Jobs")
            click("Models")
            click("Capture")
            node("Shutter")
        }
    }

    @Test fun choosingStrategyInThePickerSelectsIt() {
        withWindow<MainActivity> { activity ->
            click("Auto · FOV map")
            node("Start auto")
            // The choice must reach both the view model and the capture_strategy preference.
            assertEquals(CaptureStrategyRegistry.AUTO_FOV, activity.session.ui.value.strategy.key)
            assertEquals(CaptureStrategyRegistry.AUTO_FOV, preferences.getString("capture_strategy", null))
        }
    }

    @Test fun strategyIsFixedOnceFramesExist() {
        val session = CaptureSessionViewModel(app)
        session.handleSelectStrategy(CaptureStrategyRegistry.require(CaptureStrategyRegistry.AUTO_MINIMAL))
        // Only the path from nextTarget is used, so this frame has no image bytes on disk.
        session.frameSaved(frame(session.nextTarget()!!.second))
        session.handleSelectStrategy(CaptureStrategyRegistry.require(CaptureStrategyRegistry.MANUAL))
        assertEquals(CaptureStrategyRegistry.AUTO_MINIMAL, session.ui.value.strategy.key)
        // Choosing MANUAL after a frame exists is ignored: the strategy stays AUTO_MINIMAL and the
        // frame is kept.
        assertEquals(1, session.ui.value.frameCount)
    }

    @Test fun manualCaptureGoesThroughTargetAndFramePath() {
        val session = CaptureSessionViewModel(app)
        session.handleSelectStrategy(CaptureStrategyRegistry.require(CaptureStrategyRegistry.MANUAL))
        // The first target is frame_000000, and after one saved frame the next is frame_000001, so
        // the index follows the frame count.
        val (file, imagePath) = session.nextTarget()!!
        assertEquals("images/frame_000000.jpg", imagePath)
        // The session must be in CAPTURING_MANUAL between this call and frameSaved.
        session.manualCaptureStarted()
        assertEquals(CaptureSessionState.CAPTURING_MANUAL, session.ui.value.sessionState)
        file.writeBytes(byteArrayOf(1, 2, 3))
        session.frameSaved(frame(imagePath))
        assertEquals(1, session.ui.value.frameCount)
        assertEquals("Saved frame 1", session.ui.value.message)
        assertEquals("images/frame_000001.jpg", session.nextTarget()!!.second)
    }

    @Test fun automaticToggleNeedsAnAutomaticStrategyAndTracking() {
        val session = CaptureSessionViewModel(app)
        session.handleSelectStrategy(CaptureStrategyRegistry.require(CaptureStrategyRegistry.MANUAL))
        session.tracking(true)
        // Automatic capture needs both an automatic strategy and tracking. Manual with tracking
        // refuses, automatic without tracking refuses, and only both together start it.
        assertFalse(session.toggleAutomatic())
        session.handleSelectStrategy(CaptureStrategyRegistry.require(CaptureStrategyRegistry.AUTO_MINIMAL))
        session.tracking(false)
        assertFalse(session.toggleAutomatic())
        session.tracking(true)
        assertTrue(session.toggleAutomatic())
        assertTrue(session.ui.value.automaticRunning)
        // A second toggle stops automatic capture and leaves the session PAUSED, not IDLE.
        assertFalse(session.toggleAutomatic())
        assertEquals(CaptureSessionState.PAUSED, session.ui.value.sessionState)
    }

    @Test fun reviewContinueAndDiscard() {
        val session = CaptureSessionViewModel(app)
        session.handleSelectStrategy(CaptureStrategyRegistry.require(CaptureStrategyRegistry.MANUAL))
        // Review with no frames is ignored, and the session stays IDLE.
        session.review()
        assertEquals(CaptureSessionState.IDLE, session.ui.value.sessionState)
        session.frameSaved(frame(session.nextTarget()!!.second))
        session.review()
        assertEquals(CaptureSessionState.REVIEW, session.ui.value.sessionState)
        // In REVIEW there is no next target, so nothing can be captured until continueCapture
        // returns the session to PAUSED.
        assertNull(session.nextTarget())
        session.continueCapture()
        assertEquals(CaptureSessionState.PAUSED, session.ui.value.sessionState)
        // The package root is kept before discarding, so the test can check afterwards that its
        // directory was deleted.
        val root = session.currentPackage().root
        session.review()
        // Discarding from review empties the frame count, returns to IDLE and deletes the package
        // directory.
        session.discardAndRestart()
        assertEquals(0, session.ui.value.frameCount)
        assertEquals(CaptureSessionState.IDLE, session.ui.value.sessionState)
        assertFalse(root.exists())
    }

    @Test fun recoveredDraftOpensInReviewAndSavesForLaterAsZip() {
        // The draft is written into the app's drafts directory before the window opens, so startup
        // finds it as an unfinished capture.
        plantDraft()
        // Telemetry is switched on only through the stored preference, so the window is expected
        // to enable it when it starts.
        preferences.edit().putBoolean("telemetry_enabled", true).commit()
        withWindow<MainActivity> { activity ->
            node("Recovered unfinished capture")
            node("Review: 1 frames")
            click("Continue")
            assertEquals(CaptureSessionState.REVIEW, activity.session.ui.value.sessionState)
            // Several nodes read Object; the last one is clicked.
            click(all("Object").last())
            // This swipe draws the subject box, whose saved x coordinates are checked below at 0.2
            // and 0.6, each within 0.05.
            swipe(Offset(0.2f, 0.2f), Offset(0.6f, 0.4f))
            click("Save for later")
            // await polls until the save sets its message.
            await("the save") { activity.session.ui.value.message == "Capture saved for later" }
            // The next capture's package holds only its own telemetry.
            activity.session.frameSaved(frame("images/frame_000000.jpg"))
            ZipFile(activity.session.currentPackage().finish("0", "1.56.0")).use { zip ->
                val events = zip.getInputStream(zip.getEntry("debug/telemetry.jsonl")).reader().readLines()
                assertEquals(1, events.count { "capture_packaged" in it })
            }
        }
        // After the window closes, exactly one archive must be in saved/.
        val saved = File(app.filesDir, "saved").listFiles().orEmpty().single()
        ZipFile(saved).use { zip ->
            val subject = JSONObject(zip.getInputStream(zip.getEntry("capture.json")).reader().readText()).getJSONObject("subject")
            assertEquals("object", subject.getString("mode"))
            val box = subject.getJSONObject("prompt").getJSONArray("coordinates_normalized")
            assertEquals(0.2, box.getDouble(0), 0.05)
            assertEquals(0.6, box.getDouble(2), 0.05)
            // Indices 1 and 3 are checked only as positive and in order, up to 1.
            assertTrue(box.getDouble(1) > 0.0 && box.getDouble(3) in box.getDouble(1)..1.0)
            assertTrue(zip.getEntry("debug/telemetry.jsonl") != null)
        }
    }

    @Test fun submitWithoutServerSettingFailsBackToReview() {
        plantDraft()
        withWindow<MainActivity> { activity ->
            click("Submit")
            await("the upload failure") { activity.session.ui.value.message.startsWith("Upload failed") }
            assertEquals(CaptureSessionState.REVIEW, activity.session.ui.value.sessionState)
            assertNull(preferences.getString("active_job_id", null))
        }
    }

    @Test fun overlapLineShowsOnlyForStrategiesWhoseModeClaimsTheHud() {
        withWindow<MainActivity> { activity ->
            fun overlapLines(strategy: String): Int {
                click(strategy)
                activity.session.observation(frame("images/frame_000000.jpg").observation())
                idle()
                return texts().count { it.startsWith("Overlap ") }
            }
            // Only the guided overlap and spatial coverage strategies show the line; the two
            // silent diagnostics strategies show none.
            assertEquals(
                listOf(0, 1, 0, 1),
                listOf("Auto · Overlap diagnostics (silent)", "Auto · Guided overlap", "Auto · Coverage diagnostics (silent)", "Auto · Spatial coverage")
                    .map(::overlapLines),
            )
        }
    }

    @Test fun logsClear() {
        withWindow<MainActivity> {
            click("Logs")
            // The app_started entry can appear after the window opens, so the test waits for it.
            // Clear must then empty both the screen and ClientLog.entries.
            await("the app_started entry") { count("app_started", substring = true) > 0 }
            click("Clear")
            assertEquals(0, count("app_started", substring = true))
            assertTrue(ClientLog.entries.value.isEmpty())
        }
    }

    @Test fun settingsAreKept() {
        withWindow<MainActivity> {
            click("Settings")
            type("Server URL", "http://localhost:8765")
            // single() requires exactly one toggleable node on Settings, and clicking it must set
            // CaptureTelemetry.enabled at once.
            click(nodes().single { SemanticsProperties.ToggleableState in it.config })
            assertTrue(CaptureTelemetry.enabled)
        }
        // The values must still be in the preferences after the window closes, and a new window
        // must show the stored URL.
        assertEquals("http://localhost:8765", preferences.getString("server_origin", null))
        assertTrue(preferences.getBoolean("telemetry_enabled", false))
        withWindow<MainActivity> {
            click("Settings")
            node("http://localhost:8765")
        }
    }
}
