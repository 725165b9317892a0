/*
 * Finishes a capture package with camera details and subject metadata, then uploads the archive to
 * the given server origin with the chosen processing profile, returning the server's job.
 */
package dev.zenmevan.capture

import androidx.compose.runtime.MutableState

internal suspend fun submitCapture(
    packageToSubmit: CapturePackage,
    subjectMode: String,
    thermalStatus: Int,
    origin: String,
    objectBox: MutableState<List<Float>>,
    camera: MutableState<ArCoreCaptureView?>,
    processingProfile: MutableState<String>,
): ServerJob {
    // Only the exact mode "object" carries the last frame's image path and the object box.
    val metadata = if (subjectMode == "object") {
        SubjectMetadata(
            "object",
            packageToSubmit.lastFrame()?.imagePath,
            objectBox.value,
        )
    } else {
        SubjectMetadata()
    }
    val archive = packageToSubmit.finish(
        camera.value?.cameraId ?: "unknown",
        camera.value?.arcoreVersion ?: "unknown",
        thermalStatus,
        metadata,
    )
    // Nothing is caught here, so any failure in finish or submit reaches the caller.
    return ServerClient(origin).submit(archive, processingProfile.value)
}
