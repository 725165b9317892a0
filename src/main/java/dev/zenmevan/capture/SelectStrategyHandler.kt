/*
 * Passes the chosen capture strategy profile on to the view model's selectStrategy.
 */
package dev.zenmevan.capture

internal fun CaptureSessionViewModel.handleSelectStrategy(strategy: CaptureStrategyProfile) {
    selectStrategy(strategy)
}
