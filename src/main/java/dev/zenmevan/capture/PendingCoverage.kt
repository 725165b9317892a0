package dev.zenmevan.capture

/**
 * Module-internal; CoverageMap queues these until their frame connects.
 */
internal data class PendingCoverage(val framePath: String, val key: Long, val bin: Int, val distance: Int)
