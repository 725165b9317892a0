/*
 * Lists the stages a capture session can be in.
 */
package dev.zenmevan.capture

enum class CaptureSessionState {
    IDLE,
    CAPTURING_MANUAL,
    CAPTURING_AUTO,
    PAUSED,
    REVIEW,
    PACKAGING,
    UPLOADING,
    SUBMITTED,
}
