/*
 * Collects diagnostic events as JSON text in memory and writes them out as one JSON object per
 * line on request. Every entry point returns at once while enabled is false. record stamps each
 * event with its type and a nanoTime, serializes it, and appends it to a queue capped at
 * MAX_EVENTS. sample throttles record per event type, and writeTo emits a header line followed by
 * a snapshot of the queue.
 */
package dev.zenmevan.capture

import java.io.File
import org.json.JSONObject

/**
 * Bounded diagnostic stream. Disabled capture sessions do not retain or export records.
 */
object CaptureTelemetry {
    private const val MAX_EVENTS = 20_000

    private val events = ArrayDeque<String>()
    private val sampledAtNs = HashMap<String, Long>()
    /**
     * Counts evictions and is read and written only under the events lock.
     */
    private var droppedEvents = 0L

    @Volatile
    var enabled: Boolean = false

    fun reset() {
        synchronized(events) {
            events.clear()
            droppedEvents = 0L
        }
        synchronized(sampledAtNs) {
            sampledAtNs.clear()
        }
    }

    fun record(type: String, build: JSONObject.() -> Unit = {}) {
        if (!enabled) return
        val event = JSONObject()
            .put("t", type)
            .put("at_ns", System.nanoTime())
            .apply(build)
        val encoded = event.toString()
        synchronized(events) {
            events.addLast(encoded)
            // Once the cap is reached, each new event evicts the oldest, so the queue holds the
            // latest 20,000.
            while (events.size > MAX_EVENTS) {
                events.removeFirst()
                droppedEvents += 1
            }
        }
    }

    fun sample(type: String, intervalNs: Long, build: JSONObject.() -> Unit = {}) {
        if (!enabled) return
        val now = System.nanoTime()
        synchronized(sampledAtNs) {
            val previous = sampledAtNs[type]
            // Example: with intervalNs 1_000_000_000, an event at 5.0 s blocks the same type until
            // 6.0 s, so a call at 5.4 s returns without recording.
            if (previous != null && now - previous < intervalNs) return
            sampledAtNs[type] = now
        }
        record(type, build)
    }

    fun writeTo(destination: File) {
        if (!enabled) return
        destination.parentFile?.mkdirs()
        val snapshot: List<String>
        val dropped: Long
        // Copies under the lock so the file I/O below does not block record.
        synchronized(events) {
            snapshot = events.toList()
            dropped = droppedEvents
        }
        destination.outputStream().bufferedWriter(Charsets.UTF_8).use { writer ->
            writer.write(
                JSONObject()
                    .put("t", "telemetry_header")
                    .put("version", 1)
                    .put("event_count", snapshot.size)
                    .put("dropped_events", dropped)
                    .put("max_events", MAX_EVENTS)
                    .put("written_at_ms", System.currentTimeMillis())
                    .put("written_at_ns", System.nanoTime())
                    .toString(),
            )
            writer.newLine()
            snapshot.forEach { event ->
                writer.write(event)
                writer.newLine()
            }
        }
    }
}
