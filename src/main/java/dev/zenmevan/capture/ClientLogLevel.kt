/*
 * Severity of a ClientLog entry; its names are written to the log file and parsed back from it.
 */
package dev.zenmevan.capture

enum class ClientLogLevel { INFO, ERROR }
