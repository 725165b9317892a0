/*
 * Finishes a capture package off the main thread and moves the resulting archive into the
 * saved-jobs directory. The thermal status is read first, and the package's last frame and the
 * object box go into the metadata only in object mode. After the move, the saved-job revision is
 * bumped and the session is marked saved. Any exception, including a context that is not a
 * ComponentActivity, is turned into a session failure message.
 */
package dev.zenmevan.capture

import android.content.Context
import android.os.PowerManager

import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveCapture(
    context: Context,
    session: CaptureSessionViewModel,
    packageToSave: CapturePackage,
    subjectMode: String,
    savedJobDirectory: File,
    objectBox: MutableState<List<Float>>,
    camera: MutableState<ArCoreCaptureView?>,
    savedJobRevision: MutableIntState,
) {
    try {
        // Read before switching to the IO dispatcher, so it is taken on the caller's thread; it is
        // recorded in the archive by finish.
        val thermalStatus = ((context as ComponentActivity)
            .getSystemService(Context.POWER_SERVICE) as PowerManager)
            .currentThermalStatus
        withContext(Dispatchers.IO) {
            // Any mode other than the exact string "object" gets the default metadata, with no
            // frame path and no box.
            val metadata = if (subjectMode == "object") {
                SubjectMetadata(
                    "object",
                    packageToSave.lastFrame()?.imagePath,
                    objectBox.value,
                )
            } else {
                SubjectMetadata()
            }
            val archive = packageToSave.finish(
                camera.value?.cameraId ?: "unknown",
                camera.value?.arcoreVersion ?: "unknown",
                thermalStatus,
                metadata,
            )
            // Move the archive; copy and delete when a rename is not possible.
            val destination = File(savedJobDirectory, archive.name)
            // renameTo returns false rather than throwing, for example across file systems; in
            // that case the copy overwrites any existing file of the same name.
            if (!archive.renameTo(destination)) {
                archive.copyTo(destination, overwrite = true)
                archive.delete()
            }
        }
        // Runs only after the IO block has returned without throwing, so readers of this state see
        // a new value only once the archive is in place.
        savedJobRevision.intValue = savedJobRevision.intValue + 1
        session.saved()
    } catch (error: Exception) {
        session.failure("Save failed: ${error.message}")
    }
}
