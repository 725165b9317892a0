/*
 * Decides whether a tracked camera frame differs enough in pose from the last accepted frame to be
 * captured as a keyframe. evaluate checks the profile mode, tracking and timestamp, then a minimum
 * interval, then translation or rotation thresholds against the baseline. evaluate does not record
 * the frame; the caller must call markAccepted to move the baseline, and reset swaps the profile
 * and optionally seeds the baseline. Every public method synchronizes on the instance, so the
 * baseline and profile are read and changed together.
 */
package dev.zenmevan.capture

import kotlin.math.acos
import kotlin.math.sqrt

/**
 * Selects pose-novel frames.
 */
class PoseKeyframeSelector(private var profile: CaptureStrategyProfile) {
    /**
     * Baseline pose; while null, the next tracked frame with a nonzero timestamp is accepted as
     * the first.
     */
    private var lastAccepted: FrameObservation? = null

    @Synchronized
    fun reset(newProfile: CaptureStrategyProfile = profile, seed: FrameObservation? = null) {
        profile = newProfile
        // Calling reset without a seed clears the baseline.
        lastAccepted = seed
    }

    @Synchronized
    fun shouldCapture(observation: FrameObservation): Boolean = evaluate(observation).accepted

    /** Returns an explicit decision with the reason for acceptance or rejection. */
    @Synchronized
    fun evaluate(observation: FrameObservation): CaptureDecision {
        if (!profile.automatic) return CaptureDecision(observation.timestampNs, false, "manual_profile")
        if (!observation.tracking) return CaptureDecision(observation.timestampNs, false, "tracking_invalid")
        // A zero timestamp is not a usable camera timestamp.
        if (observation.timestampNs == 0L) return CaptureDecision(observation.timestampNs, false, "timestamp_invalid")
        val previous = lastAccepted ?: return CaptureDecision(observation.timestampNs, true, "first_tracked_frame")
        val interval = observation.timestampNs - previous.timestampNs
        val translation = translationMeters(previous.cameraToWorld, observation.cameraToWorld)
        val rotation = rotationDegrees(previous.cameraToWorld, observation.cameraToWorld)

        // The interval is checked before the pose, so even a large motion inside the minimum
        // interval is rejected; the measured values are still reported.
        if (interval < profile.minimumIntervalNs) {
            return CaptureDecision(observation.timestampNs, false, "minimum_interval", interval, translation, rotation)
        }
        // With translationOnlySelection set, rotation alone never accepts; for example, 0.02 m of
        // movement with a 30° turn is redundant against a 0.05 m threshold.
        val accepted = translation >= profile.minimumTranslationMeters ||
            (!profile.translationOnlySelection && rotation >= profile.minimumRotationDegrees)
        return CaptureDecision(
            observation.timestampNs,
            accepted,
            if (accepted) "pose_novelty" else "pose_redundant",
            interval,
            translation,
            rotation
        )
    }

    @Synchronized
    fun markAccepted(observation: FrameObservation) {
        lastAccepted = observation
    }

    companion object {
        /**
         * Reads translation from indices 12–14 of a column-major 4x4 matrix and returns the
         * distance between the two camera positions.
         */
        fun translationMeters(a: FloatArray, b: FloatArray): Float {
            val dx = b[12] - a[12]
            val dy = b[13] - a[13]
            val dz = b[14] - a[14]
            return sqrt(dx * dx + dy * dy + dz * dz)
        }

        fun rotationDegrees(a: FloatArray, b: FloatArray): Float {
            var trace = 0.0f
            for (row in 0..2) {
                // Summing elementwise products of the two rotation blocks gives the trace of the
                // relative rotation Aᵀ·B.
                for (column in 0..2) trace += a[column * 4 + row] * b[column * 4 + row]
            }
            // Uses trace = 1 + 2cos θ, clamped so float drift cannot push acos out of range.
            // Identical poses give trace 3, cosine 1 and 0°; a 90° turn about one axis gives trace
            // 1, cosine 0 and 90°.
            val cosine = ((trace - 1.0f) * 0.5f).coerceIn(-1.0f, 1.0f)
            return Math.toDegrees(acos(cosine.toDouble())).toFloat()
        }
    }
}
