/*
 * Forwards a coverage overlay transition unchanged to the view model's coverageOverlayTransition.
 */
package dev.zenmevan.capture

internal fun CaptureSessionViewModel.handleCoverageOverlayTransition(transition: CoverageOverlayTransition) {
    coverageOverlayTransition(transition)
}
