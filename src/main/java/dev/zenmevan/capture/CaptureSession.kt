package dev.zenmevan.capture

internal const val MAX_CAPTURE_FRAMES = 300

/**
 * Fields are copied one-to-one (poseValid as tracking, width/height as image size), with no conversion.
 */
internal fun CapturedFrame.observation() = FrameObservation(
    timestampNs = timestampNs,
    tracking = poseValid,
    cameraToWorld = cameraToWorld,
    fx = fx,
    fy = fy,
    cx = cx,
    cy = cy,
    imageWidth = width,
    imageHeight = height,
    imagePath = imagePath,
)
