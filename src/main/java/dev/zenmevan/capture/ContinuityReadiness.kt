/*
 * Immutable continuity status whose defaults report an unknown state, zero connected fraction and
 * no episodes.
 */
package dev.zenmevan.capture

data class ContinuityReadiness(
    val state: OverlapState = OverlapState.UNKNOWN,
    val connectedFraction: Float = 0f,
    val lostEpisodes: Int = 0,
    val recoveredEpisodes: Int = 0,
    val message: String = "Capture continuity is not known yet",
)
