/*
 * Timing intervals in nanoseconds: 100 ms, 750 ms and 200 ms.
 */
package dev.zenmevan.capture

const val SELECTOR_CANDIDATE_INTERVAL_NS = 100_000_000L
const val SELECTOR_INTERVAL_NS = 750_000_000L
const val POINT_CLOUD_INTERVAL_NS = 200_000_000L
