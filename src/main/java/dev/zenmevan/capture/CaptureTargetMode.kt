package dev.zenmevan.capture

/** Capture subject scale. */
enum class CaptureTargetMode { SCENE, OBJECT, SMALL_OBJECT }
