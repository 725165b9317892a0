package dev.zenmevan.capture

internal const val MAX_CAPTURE_FRAMES = 300

/**
 * Fields are copied one-to-one by name, with no conversion.
 */
internal fun CapturedFrame.observation() = FrameObservation(
    timestampNs = timestampNs,
    poseValid = poseValid,
    cameraToWorld = cameraToWorld,
    fx = fx,
    fy = fy,
    cx = cx,
    cy = cy,
    width = width,
    height = height,
    imagePath = imagePath,
)
