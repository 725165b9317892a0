/*
 * Timestamped batch of depth samples tagged with their source; rejectedConfidenceSamples defaults
 * to zero.
 */
package dev.zenmevan.capture

data class CoverageDepthObservation(
    val timestampNs: Long,
    val source: CoverageDepthSource,
    val samples: List<CoverageDepthSample>,
    val rejectedConfidenceSamples: Int = 0,
)
