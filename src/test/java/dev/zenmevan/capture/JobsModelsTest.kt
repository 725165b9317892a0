/*
 * Drives the main window end to end against a local processing server. A saved capture is sent
 * from Jobs and polled until READY, its model is downloaded, then it appears under Models and
 * decodes as a splat file. The window learns the server origin only from the gaussian_capture
 * preferences, so the origin is written before the window opens. A second test checks how
 * compactModelId shortens ids.
 */
package dev.zenmevan.capture

import android.app.Application
import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.test.core.app.ApplicationProvider
import dev.zenmevan.capture.splat.SplatDecoding
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.ProcessingServer

/** The Jobs and Models destinations as the main window joins them, and the short ids they show. */
@RunWith(RobolectricTestRunner::class)
class JobsModelsTest {
    @get:Rule val folder = TemporaryFolder()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun savedCaptureSentFromJobsReachesReadyAndItsModelIsListedUnderModels() {
        // start(0) is followed by port() to read back the port actually in use.
        val server = ProcessingServer.start(0)
        try {
            val origin = "http://127.0.0.1:${server.port()}"
            // commit writes synchronously, so the origin is stored before the activity reads it.
            app.getSharedPreferences("gaussian_capture", Context.MODE_PRIVATE).edit().putString("server_origin", origin).commit()
            val capture = CapturePackage(folder.newFolder("drafts", "session"), CaptureStrategyRegistry.require(CaptureStrategyRegistry.MANUAL))
            // Three frames, each with a tiny image file and a pose whose x translation (index 12)
            // is 0, 0.5 and 1.0.
            repeat(3) { i ->
                val image = capture.nextImage().apply { writeBytes(byteArrayOf(-1, -40, -1, -39)) }
                val pose = floatArrayOf(1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f, i * 0.5f, 1.4f, 2f, 1f)
                capture.add(CapturedFrame(image.path, i * 1_000_000L, pose, 500f, 500f, 320f, 240f, 640, 480, true, 8_000_000L, 100, 0.5f))
            }
            // Finishing the package gives an archive, which is copied under saved/ for the Jobs
            // destination to list.
            capture.finish("0", "1.56.0").copyTo(File(app.filesDir, "saved/session.zip"))

            withWindow<MainActivity> {
                click("Jobs")
                click("Send")
                // The download line appears only after the job has finished and its model is
                // stored, so await polls until exactly one such line shows.
                await("the model download") { count("Model downloaded • see Models") == 1 }
                node("READY", substring = true)
                node("Model ready • ", substring = true)
                // Send waits while a job is unfinished; a READY job no longer blocks it.
                assertFalse(SemanticsProperties.Disabled in node("Send").config)
                click("Models")
                // The catalogue row and the downloaded model's card both carry the display name.
                await("the model under Models") { count("default • 3 frames") == 2 }
                node("View")
            }
            // Exactly one model file must exist, and SplatDecoding must read at least one splat
            // from it; decode throws on anything that is not SPZ version 4.
            val model = File(app.filesDir, "models").listFiles().orEmpty().single()
            assertTrue(SplatDecoding.decode(model.path).count > 0)
        } finally {
            // The server is stopped even when an assertion fails, which frees its port.
            server.stop()
        }
    }

    @Test
    fun compactModelIdKeepsShortIdsAndShortensLongOnes() {
        // The two short ids, of up to 12 characters, come back unchanged; the 36-character id
        // keeps its first 8 and last 4 characters, joined by an ellipsis.
        assertEquals("job-1", compactModelId("job-1"))
        assertEquals("123456789012", compactModelId("123456789012"))
        assertEquals("3f2a9c1e…5678", compactModelId("3f2a9c1e-0b7d-4c55-9a41-0e2d1c3b5678"))
    }
}
