/*
 * Classification values carried by OverlapEdge, including its unguarded classification.
 */
package dev.zenmevan.capture

enum class OverlapEdgeClass { STRONG, USABLE, WEAK, UNKNOWN }
