/*
 * Hands a capture decision straight to the view model's selectionDecision.
 */
package dev.zenmevan.capture

internal fun CaptureSessionViewModel.handleSelectionDecision(decision: CaptureDecision) {
    selectionDecision(decision)
}
