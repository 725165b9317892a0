package dev.zenmevan.capture

// Rolling tick timings.
private data class Timing(
    var count: Long = 0,
    var totalNs: Long = 0,
    var maxNs: Long = 0,
    val recentNs: ArrayDeque<Long> = ArrayDeque(),
)
