/*
 * Immutable state for the capture screen. feedback defaults to a snapshot built from the
 * strategy's feedback mode ids, and the three flags below are recomputed from sessionState on
 * every read.
 */
package dev.zenmevan.capture

data class CaptureUiState(
    val sessionState: CaptureSessionState = CaptureSessionState.IDLE,
    val strategy: CaptureStrategyProfile,
    val frameCount: Int = 0,
    val tracking: Boolean = false,
    val message: String = "Initializing ARCore…",
    val feedback: FeedbackSnapshot = FeedbackSnapshot(strategy.feedbackModeIds),
    /** A draft was recovered. */
    val recoveredDraft: Boolean = false,
    /** Active feedback modes reported as degraded. */
    val degradedModes: List<String> = emptyList(),
) {
    val automaticRunning: Boolean get() = sessionState == CaptureSessionState.CAPTURING_AUTO
    /**
     * Covers both PACKAGING and UPLOADING.
     */
    val busy: Boolean get() = sessionState in setOf(CaptureSessionState.PACKAGING, CaptureSessionState.UPLOADING)
    val reviewing: Boolean get() = sessionState == CaptureSessionState.REVIEW
}
