/*
 * Overlap states used both as raw per-frame evidence and as debounced display states.
 */
package dev.zenmevan.capture

enum class OverlapState {
    STARTING,
    GOOD,
    MARGINAL,
    LOST,
    UNKNOWN,
    RECONNECTED
}
