/*
 * Turns a stream of raw per-frame overlap states into a debounced displayed state, and counts loss
 * and recovery episodes. Each update resets every run counter except the one matching the raw
 * state, so the counters hold lengths of unbroken runs. Once LOST is displayed, it is left only
 * after three consecutive GOOD or MARGINAL frames that also recover against root or anchor,
 * followed by a 1.5-second RECONNECTED hold. Calls should arrive in timestamp order, because the
 * loss window compares each frame against the stored start of the loss.
 */
package dev.zenmevan.capture

/** Debounces raw match evidence into stable product states and tracks loss episodes. */
class OverlapStateMachine {
    private var displayed = OverlapState.STARTING
    private var consecutiveGood = 0
    private var consecutiveMarginal = 0
    private var consecutiveLost = 0
    private var consecutiveUnknown = 0
    /**
     * Timestamp of the first LOST frame in the current run; 0 means no run is in progress.
     */
    private var lostSinceNs = 0L
    private var lostEpisodes = 0
    private var reconnectedUntilNs = 0L
    private var recoveryGood = 0
    private var recoveredEpisodes = 0

    fun update(
        raw: OverlapState,
        timestampNs: Long,
        recoveryAgainstRoot: Boolean = false,
        recoveryAgainstAnchor: Boolean = false
    ): OverlapState {
        consecutiveGood = if (raw == OverlapState.GOOD) consecutiveGood + 1 else 0
        consecutiveMarginal = if (raw == OverlapState.MARGINAL) consecutiveMarginal + 1 else 0
        consecutiveUnknown = if (raw == OverlapState.UNKNOWN) consecutiveUnknown + 1 else 0
        if (raw == OverlapState.LOST) {
            consecutiveLost += 1
            if (lostSinceNs == 0L) lostSinceNs = timestampNs
        } else {
            consecutiveLost = 0
            lostSinceNs = 0L
        }
        // While LOST is displayed, the general rules below are skipped; any frame that is not GOOD
        // or MARGINAL with root or anchor recovery restarts the recovery count.
        if (displayed == OverlapState.LOST) {
            recoveryGood = if ((raw == OverlapState.GOOD || raw == OverlapState.MARGINAL) &&
                (recoveryAgainstRoot || recoveryAgainstAnchor)) recoveryGood + 1 else 0
            if (recoveryGood >= 3) {
                recoveredEpisodes += 1
                recoveryGood = 0
                displayed = OverlapState.RECONNECTED
                // Example: reconnecting at t=10 s holds RECONNECTED until t=11.5 s.
                reconnectedUntilNs = timestampNs + 1_500_000_000L
            }
            return displayed
        }
        if (displayed == OverlapState.RECONNECTED) {
            if (timestampNs < reconnectedUntilNs) return displayed
            // After the hold, any raw state other than GOOD, including LOST or UNKNOWN, lands on
            // MARGINAL; the normal rules resume on the next call.
            displayed = if (raw == OverlapState.GOOD) OverlapState.GOOD else OverlapState.MARGINAL
            return displayed
        }
        displayed = when {
            consecutiveUnknown >= 2 -> OverlapState.UNKNOWN
            // LOST needs three LOST frames in a row, or a LOST run spanning 1.5 s; for example,
            // LOST frames at 0.1 s and 1.7 s trigger it after only two.
            consecutiveLost >= 3 || (lostSinceNs > 0L && timestampNs - lostSinceNs >= 1_500_000_000L) ->
                OverlapState.LOST

            consecutiveGood >= 2 -> OverlapState.GOOD
            // A single non-GOOD frame drops a displayed GOOD to MARGINAL at once; otherwise a lone
            // off frame keeps the previous display.
            consecutiveMarginal >= 2 || displayed == OverlapState.GOOD && raw != OverlapState.GOOD -> OverlapState.MARGINAL
            else -> displayed
        }
        // The LOST branch above returns early, so this counts each entry into LOST once.
        if (displayed == OverlapState.LOST) lostEpisodes += 1
        return displayed
    }

    fun getState(): OverlapState = displayed
    fun getLostEpisodes(): Int = lostEpisodes
    fun getRecoveredEpisodes(): Int = recoveredEpisodes
}
