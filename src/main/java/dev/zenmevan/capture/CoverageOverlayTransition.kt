/*
 * Pairs an overlay state string with the time it took effect.
 */
package dev.zenmevan.capture

data class CoverageOverlayTransition(val state: String, val atNs: Long)
