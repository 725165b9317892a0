/*
 * Drives the server-job functions of Jobs and Models against a local ProcessingServer, started
 * before each test and stopped after. A three-frame package is submitted and currentJob is polled
 * until the job is terminal. Models are then downloaded and decoded through SplatDecoding. Other
 * tests cover recording the active job, cancellation, the catalogue, refresh revisions, error text
 * in the shared message state, ServerJob JSON parsing, and a failed download that keeps the old
 * model.
 */
package dev.zenmevan.capture

import android.content.Context
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import dev.zenmevan.capture.splat.SplatDecoding
import java.io.File
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.server.ProcessingServer

/** The Jobs and Models destinations' server jobs against the processing-server stand-in. */
@RunWith(RobolectricTestRunner::class)
class ServerJobsTest {
    @get:Rule val folder = TemporaryFolder()
    private lateinit var server: ProcessingServer
    private lateinit var origin: String
    /**
     * The functions under test write their outcome into this shared message state, and each test
     * reads its last value.
     */
    private val message = mutableStateOf("")

    @Before fun startServer() {
        server = ProcessingServer.start(0)
        origin = "http://127.0.0.1:${server.port()}"
    }

    @After fun stopServer() = server.stop()

    private fun capturedPackage(): CapturePackage {
        val capture = CapturePackage(folder.newFolder("drafts", "session"), CaptureStrategyRegistry.require(CaptureStrategyRegistry.MANUAL))
        repeat(3) { i ->
            val image = capture.nextImage().apply { writeBytes(byteArrayOf(-1, -40, -1, -39)) }
            // The poses are identity rotations with x translation 0, 0.5 and 1.0.
            val pose = floatArrayOf(1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f, i * 0.5f, 1.4f, 2f, 1f)
            capture.add(CapturedFrame(image.path, i * 1_000_000L, pose, 500f, 500f, 320f, 240f, 640, 480, true, 8_000_000L, 100, 0.5f))
        }
        return capture
    }

    /**
     * Passes "scene", -1 and fresh mutable states that include "balanced"; the tests read only the
     * returned job.
     */
    private suspend fun submitted(): ServerJob = submitCapture(
        capturedPackage(), "scene", -1, origin, mutableStateOf(emptyList()), mutableStateOf(null), mutableStateOf("balanced"),
    )

    /**
     * Fetches the job, then up to ten more times while it is not terminal, with no delay between
     * requests.
     */
    private suspend fun polledUntilTerminal(id: String): ServerJob {
        var job = currentJob(origin, id)
        repeat(10) { if (!job.terminal) job = currentJob(origin, id) }
        return job
    }

    @Test
    fun submitOfACapturedPackageGivesAJob() = runBlocking {
        val job = submitted()
        // A freshly submitted job is QUEUED and not terminal, and fetching it by id returns the
        // same id.
        assertEquals("QUEUED", job.status)
        assertFalse(job.terminal)
        assertEquals(job.id, currentJob(origin, job.id).id)
    }

    @Test
    fun savedCaptureUploadRecordsTheActiveJob() = runBlocking {
        val saved = capturedPackage().finish("0", "1.56.0")
        val preferences = RuntimeEnvironment.getApplication().getSharedPreferences("gaussian_capture", Context.MODE_PRIVATE)
        val job = mutableStateOf<ServerJob?>(null)
        val activeJobId = mutableStateOf<String?>(null)
        val activeJobServer = mutableStateOf<String?>(null)
        // The upload must fill the job, the message and both active-job states, and store the same
        // two values under the preference keys.
        uploadSavedCapture(saved, origin, message, mutableStateOf("balanced"), preferences, job, activeJobId, activeJobServer)

        val id = job.value!!.id
        assertEquals("QUEUED", job.value!!.status)
        assertEquals("Upload complete; processing queued", message.value)
        assertEquals(listOf(id, origin), listOf(activeJobId.value, activeJobServer.value))
        assertEquals(listOf(id, origin), listOf(preferences.getString("active_job_id", null), preferences.getString("active_job_server", null)))
    }

    @Test
    fun jobReachesReadyAndItsModelDownloads() = runBlocking {
        val job = polledUntilTerminal(submitted().id)
        // A finished job reports READY with operation done and progress exactly 1.
        assertEquals(listOf("READY", "done"), listOf(job.status, job.operation))
        assertEquals(1f, job.progress)
        val model = downloadById(origin, job.id, File(folder.root, "models/${job.id}.spz"))
        assertTrue(SplatDecoding.decode(model.path).count > 0)
    }

    @Test
    fun cancelTurnsAnUnfinishedJobCancelled() = runBlocking {
        val job = mutableStateOf<ServerJob?>(submitted())
        // cancelCapture updates the job state it is given, and the server must report the same
        // status when asked directly.
        cancelCapture(origin, job.value!!.id, job, message)
        assertEquals("CANCELLED", job.value!!.status)
        assertEquals("Cancellation requested", message.value)
        assertEquals("CANCELLED", currentJob(origin, job.value!!.id).status)
    }

    @Test
    fun catalogueIsListedAndItsModelDownloaded() = runBlocking {
        val job = polledUntilTerminal(submitted().id)
        // single() requires the catalogue to hold exactly this one published model.
        val published = loadCatalog(origin).single()
        assertEquals(job.id, published.id)
        assertTrue(published.captureTimeMs > 0L)
        assertTrue(published.displayName!!.isNotBlank())
        val model = downloadPublishedModel(origin, published, File(folder.root, "models/${published.id}.spz"))
        assertTrue(SplatDecoding.decode(model.path).count > 0)
    }

    @Test
    fun refreshBumpsTheRevisionOnlyOnSuccess() = runBlocking {
        val job = polledUntilTerminal(submitted().id)
        val model = File(folder.root, "models/${job.id}.spz")
        val revision = mutableIntStateOf(0)
        // A successful refresh raises the revision from 0 to 1 and writes an Updated message that
        // names the job.
        refreshModel(job.id, message, origin, model, revision)
        assertEquals(1, revision.intValue)
        assertTrue(message.value, message.value.startsWith("Updated • ${job.id} • "))
        // An unknown id fails with the server's 404 text inside "Refresh failed", and the revision
        // stays at 1.
        refreshModel("missing", message, origin, model, revision)
        assertEquals(1, revision.intValue)
        assertEquals("Refresh failed: Download failed (HTTP 404): Unknown job missing", message.value)
    }

    @Test
    fun failuresEndInTheJobMessageAndKeepTheJob() = runBlocking {
        val preferences = RuntimeEnvironment.getApplication().getSharedPreferences("gaussian_capture", Context.MODE_PRIVATE)
        val job = mutableStateOf<ServerJob?>(null)
        val activeJobId = mutableStateOf<String?>(null)
        val notAZip = folder.newFile("capture.zip").apply { writeText("not a zip") }
        suspend fun upload(to: String) = uploadSavedCapture(notAZip, to, message, mutableStateOf("balanced"), preferences, job, activeJobId, mutableStateOf(null))

        // The text file posted to the server draws its 400 reply; the ftp origin is rejected with
        // the URL-scheme message.
        upload(origin)
        assertEquals("Upload failed: Upload failed (HTTP 400): The capture is not a zip archive", message.value)
        upload("ftp://example")
        assertEquals("Upload failed: Server URL must start with http:// or https://", message.value)
        job.value = submitted()
        cancelCapture(origin, job.value!!.id, job, message)
        // A second cancel of an already CANCELLED job puts the server's 409 reply into the
        // message.
        cancelCapture(origin, job.value!!.id, job, message)
        assertEquals("Cancellation failed (HTTP 409): Job ${job.value!!.id} is already CANCELLED", message.value)
        val stopped = ProcessingServer.start(0)
        // Starting a server and stopping it at once gives an origin with nothing listening on its
        // port, for the unreachable-server case.
        val down = "http://127.0.0.1:${stopped.port()}".also { stopped.stop() }
        upload(down)
        assertTrue(message.value, message.value.startsWith("Upload failed: Upload could not reach $down"))
        // None of these failures cleared the job state or set an active job id.
        assertEquals("CANCELLED", job.value!!.status)
        assertNull(activeJobId.value)
    }

    @Test
    fun serverJobParsesOptionalFieldsAndTerminalStates() {
        val bare = ServerJob.fromJson("""{"id":"a","status":"QUEUED"}""")
        // Missing fields get defaults: the operation falls back to the status, progress to 0 and
        // the error fields to null.
        assertEquals(ServerJob("a", "QUEUED", "QUEUED", 0f, null, null), bare)
        // Progress 1.5 is clamped to 1, and stage becomes the operation.
        assertEquals(
            ServerJob("b", "FAILED", "training", 1f, "NO_POSES", "no poses"),
            ServerJob.fromJson("""{"id":"b","status":"FAILED","stage":"training","progress":1.5,"error_code":"NO_POSES","error_message":"no poses"}"""),
        )
        // Progress -2 is clamped to 0, the missing stage falls back to the status, and both a null
        // code and an empty message become null.
        assertEquals(
            ServerJob("c", "PROCESSING", "PROCESSING", 0f, null, null),
            ServerJob.fromJson("""{"id":"c","status":"PROCESSING","progress":-2,"error_code":null,"error_message":""}"""),
        )
        // Only READY, FAILED and CANCELLED are terminal; PROCESSING and an unknown status are not.
        assertEquals(
            listOf(true, true, true, false, false),
            listOf("READY", "FAILED", "CANCELLED", "PROCESSING", "UNKNOWN").map { bare.copy(status = it).terminal },
        )
    }

    @Test
    fun failedDownloadLeavesNoPartialFileAndKeepsTheModel() = runBlocking {
        val unfinished = submitted()
        val destination = File(folder.root, "models/kept.spz").apply { parentFile!!.mkdirs(); writeText("old model") }
        // A leftover .part file is placed next to the destination before the download.
        val partial = File(destination.parentFile, "kept.spz.part").apply { writeText("leftover") }
        // The job is not finished, so the download gets HTTP 409. The old model must be left as it
        // was and the .part file removed.
        val error = assertThrows(IOException::class.java) { ServerClient(origin).downloadSpz(unfinished.id, destination) }
        assertTrue(error.message, error.message!!.startsWith("Download failed (HTTP 409)"))
        assertEquals("old model", destination.readText())
        assertFalse(partial.exists())
    }
}
