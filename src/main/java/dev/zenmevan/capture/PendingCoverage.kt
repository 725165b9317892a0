package dev.zenmevan.capture

/**
 * File-private, so only code in this file can use it.
 */
private data class PendingCoverage(val framePath: String, val key: Long, val bin: Int, val distance: Int)
