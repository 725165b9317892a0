package dev.zenmevan.capture

import android.app.Application
import android.content.Context
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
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
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h891dp")
class MainWindowTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val preferences get() = app.getSharedPreferences("gaussian_capture", Context.MODE_PRIVATE)

    @Before fun freshViewModelFactory() {
        // The factory behind viewModel() caches the first test's Application; each test has its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    @After fun tearDown() {
        CaptureTelemetry.enabled = false
    }

    private fun frame(path: String) = CapturedFrame(
        path, 1_000L, FloatArray(16) { if (it % 5 == 0) 1f else 0f }, 500f, 500f, 320f, 240f, 640, 480, true, 0L, 0, 0f,
    )

    private fun plantDraft() = DraftRepository(File(app.filesDir, "drafts")).create(CaptureStrategyRegistry.find(null)).run {
        File(root, "images/frame_000000.jpg").writeBytes(byteArrayOf(1))
        add(frame("images/frame_000000.jpg"))
    }

    private fun <T> withWindow(block: (MainActivity) -> T): T {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        try {
            return block(controller.get())
        } finally {
            controller.pause().stop().destroy()
        }
    }

    private val MainActivity.session get() = ViewModelProvider(this)[CaptureSessionViewModel::class.java]

    @Test fun windowOpensOnCaptureAndEachDestinationOpens() {
        withWindow {
            compose.onNodeWithText("Manual").assertIsDisplayed()
            compose.onNodeWithText("Frames 0 / 200", substring = true).assertIsDisplayed()
            compose.onNodeWithText("Shutter").assertIsDisplayed()
            compose.onNodeWithText("Logs").performClick()
            compose.onNodeWithText("Share").assertIsDisplayed()
            compose.onNodeWithText("Settings").performClick()
            compose.onNodeWithText("Server URL").assertIsDisplayed()
            compose.onNodeWithText("Jobs").performClick()
            compose.onNodeWithText("Models").performClick()
            compose.onNodeWithText("Capture").performClick()
            compose.onNodeWithText("Shutter").assertIsDisplayed()
        }
    }

    @Test fun choosingStrategyInThePickerSelectsIt() {
        withWindow { activity ->
            compose.onNodeWithText("Auto · FOV map").performScrollTo().performClick()
            compose.onNodeWithText("Start auto").assertIsDisplayed()
            assertEquals(CaptureStrategyRegistry.AUTO_FOV, activity.session.ui.value.strategy.key)
            assertEquals(CaptureStrategyRegistry.AUTO_FOV, preferences.getString("capture_strategy", null))
        }
    }

    @Test fun strategyIsFixedOnceFramesExist() {
        val session = CaptureSessionViewModel(app)
        session.handleSelectStrategy(CaptureStrategyRegistry.require(CaptureStrategyRegistry.AUTO_MINIMAL))
        session.frameSaved(frame(session.nextTarget()!!.second))
        session.handleSelectStrategy(CaptureStrategyRegistry.require(CaptureStrategyRegistry.MANUAL))
        assertEquals(CaptureStrategyRegistry.AUTO_MINIMAL, session.ui.value.strategy.key)
        assertEquals(1, session.ui.value.frameCount)
    }

    @Test fun manualCaptureGoesThroughTargetAndFramePath() {
        val session = CaptureSessionViewModel(app)
        session.handleSelectStrategy(CaptureStrategyRegistry.require(CaptureStrategyRegistry.MANUAL))
        val (file, imagePath) = session.nextTarget()!!
        assertEquals("images/frame_000000.jpg", imagePath)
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
        assertFalse(session.toggleAutomatic())
        session.handleSelectStrategy(CaptureStrategyRegistry.require(CaptureStrategyRegistry.AUTO_MINIMAL))
        session.tracking(false)
        assertFalse(session.toggleAutomatic())
        session.tracking(true)
        assertTrue(session.toggleAutomatic())
        assertTrue(session.ui.value.automaticRunning)
        assertFalse(session.toggleAutomatic())
        assertEquals(CaptureSessionState.PAUSED, session.ui.value.sessionState)
    }

    @Test fun reviewContinueAndDiscard() {
        val session = CaptureSessionViewModel(app)
        session.handleSelectStrategy(CaptureStrategyRegistry.require(CaptureStrategyRegistry.MANUAL))
        session.review()
        assertEquals(CaptureSessionState.IDLE, session.ui.value.sessionState)
        session.frameSaved(frame(session.nextTarget()!!.second))
        session.review()
        assertEquals(CaptureSessionState.REVIEW, session.ui.value.sessionState)
        assertNull(session.nextTarget())
        session.continueCapture()
        assertEquals(CaptureSessionState.PAUSED, session.ui.value.sessionState)
        val root = session.currentPackage().root
        session.review()
        session.discardAndRestart()
        assertEquals(0, session.ui.value.frameCount)
        assertEquals(CaptureSessionState.IDLE, session.ui.value.sessionState)
        assertFalse(root.exists())
    }

    @Test fun recoveredDraftOpensInReviewAndSavesForLaterAsZip() {
        plantDraft()
        preferences.edit().putBoolean("telemetry_enabled", true).commit()
        withWindow { activity ->
            compose.onNodeWithText("Recovered unfinished capture").assertIsDisplayed()
            compose.onNodeWithText("Review: 1 frames").assertIsDisplayed()
            compose.onNodeWithText("Continue").performClick()
            assertEquals(CaptureSessionState.REVIEW, activity.session.ui.value.sessionState)
            compose.onAllNodesWithText("Object").onLast().performClick()
            compose.onRoot().performTouchInput { swipe(Offset(width * 0.2f, height * 0.2f), Offset(width * 0.6f, height * 0.4f)) }
            compose.onNodeWithText("Save for later").performClick()
            compose.waitUntil(10_000) { activity.session.ui.value.message == "Capture saved for later" }
        }
        val saved = File(app.filesDir, "saved").listFiles().orEmpty().single()
        ZipFile(saved).use { zip ->
            val subject = JSONObject(zip.getInputStream(zip.getEntry("capture.json")).reader().readText()).getJSONObject("subject")
            assertEquals("object", subject.getString("mode"))
            val box = subject.getJSONObject("prompt").getJSONArray("coordinates_normalized")
            assertEquals(0.2, box.getDouble(0), 0.05)
            assertEquals(0.6, box.getDouble(2), 0.05)
            assertTrue(box.getDouble(1) > 0.0 && box.getDouble(3) in box.getDouble(1)..1.0)
            assertTrue(zip.getEntry("debug/telemetry.jsonl") != null)
        }
    }

    @Test fun submitWithoutServerSettingFailsBackToReview() {
        plantDraft()
        withWindow { activity ->
            compose.onNodeWithText("Submit").performClick()
            compose.waitUntil(10_000) { activity.session.ui.value.message.startsWith("Upload failed") }
            assertEquals(CaptureSessionState.REVIEW, activity.session.ui.value.sessionState)
            assertNull(preferences.getString("active_job_id", null))
        }
    }

    @Test fun logsClear() {
        withWindow {
            compose.onNodeWithText("Logs").performClick()
            compose.onAllNodesWithText("app_started", substring = true).onFirst().assertIsDisplayed()
            compose.onNodeWithText("Clear").performClick()
            compose.onAllNodesWithText("app_started", substring = true).assertCountEquals(0)
            assertTrue(ClientLog.entries.value.isEmpty())
        }
    }

    @Test fun settingsAreKept() {
        withWindow {
            compose.onNodeWithText("Settings").performClick()
            compose.onNodeWithText("Server URL").performTextInput("http://localhost:8765")
            compose.onNode(isToggleable()).performClick()
            assertTrue(CaptureTelemetry.enabled)
        }
        assertEquals("http://localhost:8765", preferences.getString("server_origin", null))
        assertTrue(preferences.getBoolean("telemetry_enabled", false))
        withWindow {
            compose.onNodeWithText("Settings").performClick()
            compose.onNodeWithText("http://localhost:8765").assertIsDisplayed()
        }
    }
}
