/*
 * Records which CoverageDepthSource became active and when it started.
 */
package dev.zenmevan.capture

data class CoverageSourceEpoch(val source: CoverageDepthSource, val startedAtNs: Long)
