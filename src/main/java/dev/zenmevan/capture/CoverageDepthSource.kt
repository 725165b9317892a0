/*
 * The four values that CoverageDepthObservation.source can take, NONE among them.
 */
package dev.zenmevan.capture

enum class CoverageDepthSource { RAW_DEPTH, SMOOTHED_DEPTH, SPARSE_POINTS, NONE }
