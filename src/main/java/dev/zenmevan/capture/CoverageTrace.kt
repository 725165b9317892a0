/*
 * Replays the recorded frames into a fresh CoverageMap at the stored pitch to rebuild a snapshot.
 */
package dev.zenmevan.capture

data class CoverageTrace(val pitchMeters: Float, val frames: List<CoverageTraceFrame>) {
    /** Rebuilds a coverage snapshot by replaying the recorded frames in order. */
    fun replay(): CoverageSnapshot {
        val replay = CoverageMap(pitchMeters)
        // Every frame feeds geometry, but only accepted frames are passed on as accepted
        // observations.
        frames.forEach { frame ->
            replay.observeGeometry(frame.depth)
            if (frame.accepted) {
                replay.observeAccepted(
                    frame.imagePath,
                    frame.cameraToWorld,
                    frame.depth,
                    frame.rootConnected,
                )
            }
        }
        // Connection runs once, after all frames, over the root-connected image paths whether or
        // not those frames were accepted.
        replay.connectFrames(frames.filter(CoverageTraceFrame::rootConnected).map(CoverageTraceFrame::imagePath))
        return replay.snapshot()
    }
}
