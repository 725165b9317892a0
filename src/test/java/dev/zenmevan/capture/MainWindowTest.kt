package dev.zenmevan.capture

import android.app.Application
import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.zip.ZipFile
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class MainWindowTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val preferences get() = app.getSharedPreferences("gaussian_capture", Context.MODE_PRIVATE)

    @After fun tearDown() {
        CaptureTelemetry.enabled = false
    }

    private fun frame(path: String) = CapturedFrame(
        path, 1_000L, FloatArray(16) { if (it % 5 == 0) 1f else 0f }, 500f, 500f, 320f, 240f, 640, 480, true, 0L, 0, 0f,
    )

    private fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    private fun ActivityScenario<MainActivity>.session(): CaptureSessionViewModel {
        var session: CaptureSessionViewModel? = null
        onActivity { session = ViewModelProvider(it)[CaptureSessionViewModel::class.java] }
        return session!!
    }

    @Test fun windowOpensOnCaptureAndEachDestinationOpens() {
        launch().use {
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
        launch().use { scenario ->
            compose.onNodeWithText("Auto · FOV map").performScrollTo().performClick()
            compose.onNodeWithText("Start auto").assertIsDisplayed()
            assertEquals(CaptureStrategyRegistry.AUTO_FOV, scenario.session().ui.value.strategy.key)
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
        DraftRepository(File(app.filesDir, "drafts")).create(CaptureStrategyRegistry.find(null))
            .add(frame("images/frame_000000.jpg"))
        preferences.edit().putBoolean("telemetry_enabled", true).commit()
        launch().use { scenario ->
            compose.onNodeWithText("Recovered unfinished capture").assertIsDisplayed()
            compose.onNodeWithText("Review: 1 frames").assertIsDisplayed()
            compose.onNodeWithText("Continue").performClick()
            assertEquals(CaptureSessionState.REVIEW, scenario.session().ui.value.sessionState)
            compose.onNodeWithText("Save for later").performClick()
            compose.waitUntil(10_000) { scenario.session().ui.value.message == "Capture saved for later" }
        }
        val saved = File(app.filesDir, "saved").listFiles().orEmpty().single()
        ZipFile(saved).use { zip ->
            assertTrue(zip.getEntry("capture.json") != null)
            assertTrue(zip.getEntry("debug/telemetry.jsonl") != null)
        }
    }

    @Test fun submitWithoutServerSettingFailsBackToReview() {
        DraftRepository(File(app.filesDir, "drafts")).create(CaptureStrategyRegistry.find(null))
            .add(frame("images/frame_000000.jpg"))
        launch().use { scenario ->
            compose.onNodeWithText("Submit").performClick()
            compose.waitUntil(10_000) { scenario.session().ui.value.message.startsWith("Upload failed") }
            assertEquals(CaptureSessionState.REVIEW, scenario.session().ui.value.sessionState)
            assertNull(preferences.getString("active_job_id", null))
        }
    }

    @Test fun logsClear() {
        launch().use {
            compose.onNodeWithText("Logs").performClick()
            compose.onNodeWithText("app_started", substring = true).assertIsDisplayed()
            compose.onNodeWithText("Clear").performClick()
            compose.onNodeWithText("app_started", substring = true).assertDoesNotExist()
            assertTrue(ClientLog.entries.value.isEmpty())
        }
    }

    @Test fun settingsAreKept() {
        launch().use {
            compose.onNodeWithText("Settings").performClick()
            compose.onNodeWithText("Server URL").performTextInput("http://localhost:8765")
            compose.onNode(isToggleable()).performClick()
            assertTrue(CaptureTelemetry.enabled)
        }
        assertEquals("http://localhost:8765", preferences.getString("server_origin", null))
        assertTrue(preferences.getBoolean("telemetry_enabled", false))
        launch().use {
            compose.onNodeWithText("Settings").performClick()
            compose.onNodeWithText("http://localhost:8765").assertIsDisplayed()
        }
    }
}
