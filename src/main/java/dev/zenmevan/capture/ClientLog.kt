/*
 * Keeps a bounded list of diagnostic events in a StateFlow and mirrors it to a tab-separated file
 * under the app's files directory. initialize loads the stored lines once; until it runs, events
 * are kept in memory only. info and error both go through record, which strips tabs and line
 * breaks so that each entry encodes to one line that decode can split again. reportText formats
 * the current in-memory entries for display.
 */
package dev.zenmevan.capture

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Small bounded diagnostic log, kept in memory and persisted to a tab-separated file. */
object ClientLog {
    private const val MAX_ENTRIES = 400
    /**
     * File size in bytes above which the next record rewrites the file instead of appending to it.
     */
    private const val MAX_FILE_BYTES = 512 * 1024L

    private lateinit var file: File
    private val mutableEntries = MutableStateFlow<List<ClientLogEntry>>(emptyList())

    val entries: StateFlow<List<ClientLogEntry>> = mutableEntries.asStateFlow()

    /**
     * initialize, clear and record share the object's monitor, so list updates and file writes do
     * not interleave.
     */
    @Synchronized
    fun initialize(context: Context) {
        // Later calls return at once without reloading the file.
        if (::file.isInitialized) return
        file = File(context.filesDir, "diagnostics/client-events.log")
        file.parentFile?.mkdirs()
        // Lines that fail to decode are dropped, and at most the newest 400 are kept. Entries
        // recorded before this call follow the stored ones.
        val stored = if (file.isFile) file.readLines().mapNotNull(::decode).takeLast(MAX_ENTRIES) else emptyList()
        mutableEntries.value = (stored + mutableEntries.value).takeLast(MAX_ENTRIES)
    }

    fun info(event: String, message: String) = record(ClientLogLevel.INFO, event, message)

    fun error(event: String, message: String, error: Throwable? = null) {
        // Walks the cause chain, at most five throwables, giving for example "IOException: closed
        // <- SocketException: reset". With a null error the sequence is empty, so only the message
        // is recorded.
        val details = generateSequence(error) { it.cause }.take(5)
            .joinToString(" <- ") { "${it.javaClass.simpleName}: ${it.message ?: "no message"}" }
        record(ClientLogLevel.ERROR, event, if (details.isBlank()) message else "$message | $details")
    }

    @Synchronized
    fun clear() {
        // A later record recreates the file when it appends.
        if (::file.isInitialized) file.delete()
        mutableEntries.value = emptyList()
    }

    fun reportText(): String = entries.value.joinToString("\n") { entry ->
        "${formatTimestamp(entry.timestampMs)}  ${entry.level.name.padEnd(5)}  ${entry.event}  ${entry.message}"
    }

    @Synchronized
    private fun record(level: ClientLogLevel, event: String, message: String) {
        val entry = ClientLogEntry(System.currentTimeMillis(), level, event.sanitize(), message.sanitize())
        mutableEntries.value = (mutableEntries.value + entry).takeLast(MAX_ENTRIES)
        if (!::file.isInitialized) return
        // Once the file grows too large, rewrite it with only the most recent entries.
        if (file.length() > MAX_FILE_BYTES) {
            // After a rewrite the file holds at most 200 lines, which is fewer than the 400 kept
            // in memory.
            file.writeText(mutableEntries.value.takeLast(200).joinToString("\n", postfix = "\n", transform = ::encode))
        } else {
            file.appendText(encode(entry) + "\n")
        }
    }

    internal fun encode(entry: ClientLogEntry): String =
        "${entry.timestampMs}\t${entry.level.name}\t${entry.event}\t${entry.message}"

    private fun decode(line: String): ClientLogEntry? {
        // A limit of 4 keeps everything after the third tab in the message field.
        val parts = line.split('\t', limit = 4)
        if (parts.size != 4) return null
        return runCatching {
            // A non-numeric timestamp or an unknown level name throws; the throw is caught and the
            // line is dropped.
            ClientLogEntry(parts[0].toLong(), ClientLogLevel.valueOf(parts[1]), parts[2], parts[3])
        }.getOrNull()
    }

    private fun String.sanitize() = replace('\n', ' ').replace('\r', ' ').replace('\t', ' ').trim()

    /**
     * Uses a new formatter on each call and the device's default locale.
     */
    fun formatTimestamp(timestampMs: Long): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(Date(timestampMs))
}
