/*
 * Decides for each frame timestamp whether to sample at all and which costly captures to take.
 * request rejects a frame that falls within the base period of the last accepted one. Otherwise it
 * grants point cloud, luma or depth only when that capability is required and its own period has
 * passed. Those clocks advance only on accepted frames: with calls every 100 ms from 0, luma fires
 * at 0 and 400, not at 350.
 */
package dev.zenmevan.capture

/**
 * Rate-limits the per-frame observations requested by the active requirements,
 * deciding which heavyweight facts to acquire for a given frame.
 */
class ObservationProducer {
    /**
     * Long.MIN_VALUE marks never sampled and is tested before any subtraction, so the gap never
     * overflows.
     */
    private var lastObservationNs = Long.MIN_VALUE
    private var lastPointCloudNs = Long.MIN_VALUE
    private var lastLumaNs = Long.MIN_VALUE
    private var lastDepthNs = Long.MIN_VALUE

    fun request(
        timestampNs: Long,
        requirements: Set<ObservationCapability>,
    ): ObservationRequest? {
        // At most one observation sample every 100 ms.
        if (lastObservationNs != Long.MIN_VALUE && timestampNs - lastObservationNs < POSE_PERIOD_NS) return null
        lastObservationNs = timestampNs

        val requestPointCloud = ObservationCapability.POINT_CLOUD in requirements &&
            (lastPointCloudNs == Long.MIN_VALUE || timestampNs - lastPointCloudNs >= POINT_CLOUD_PERIOD_NS)
        if (requestPointCloud) lastPointCloudNs = timestampNs
        val requestLuma = ObservationCapability.LUMA in requirements &&
            (lastLumaNs == Long.MIN_VALUE || timestampNs - lastLumaNs >= LUMA_PERIOD_NS)
        if (requestLuma) lastLumaNs = timestampNs
        val requestDepth = ObservationCapability.RAW_DEPTH in requirements &&
            (lastDepthNs == Long.MIN_VALUE || timestampNs - lastDepthNs >= RAW_DEPTH_PERIOD_NS)
        if (requestDepth) lastDepthNs = timestampNs
        return ObservationRequest(requestPointCloud, requestLuma, requestDepth)
    }

    /**
     * Restores the never-sampled state, so the next request is accepted with every required
     * capability granted.
     */
    fun reset() {
        lastObservationNs = Long.MIN_VALUE
        lastPointCloudNs = Long.MIN_VALUE
        lastLumaNs = Long.MIN_VALUE
        lastDepthNs = Long.MIN_VALUE
    }

    private companion object {
        const val POSE_PERIOD_NS = 100_000_000L
        const val POINT_CLOUD_PERIOD_NS = 200_000_000L
        const val RAW_DEPTH_PERIOD_NS = 500_000_000L
        const val LUMA_PERIOD_NS = 350_000_000L
    }
}
