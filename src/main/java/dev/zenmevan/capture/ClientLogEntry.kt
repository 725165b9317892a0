/*
 * One log event: an epoch-millisecond time, a level, an event name and a message.
 */
package dev.zenmevan.capture

data class ClientLogEntry(
    val timestampMs: Long,
    val level: ClientLogLevel,
    val event: String,
    val message: String,
)
