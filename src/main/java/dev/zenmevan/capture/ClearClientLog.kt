/*
 * Extension that empties the receiving ClientLog by calling its own clear.
 */
package dev.zenmevan.capture

internal fun ClientLog.clearLog() {
    clear()
}
