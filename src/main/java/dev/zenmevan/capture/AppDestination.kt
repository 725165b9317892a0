/*
 * Names the app's five screens, each with a label and a symbol.
 */
package dev.zenmevan.capture

internal enum class AppDestination(val label: String, val symbol: String) {
    CAPTURE("Capture", "●"),
    JOBS("Jobs", "≡"),
    MODELS("Models", "◇"),
    LOGS("Logs", "!"),
    SETTINGS("Settings", "⚙"),
}
