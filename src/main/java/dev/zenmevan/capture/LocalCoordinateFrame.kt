/*
 * Maps world coordinates into a horizontal frame centred on a camera and builds 2D map poses from
 * camera observations. from() uses the camera translation (cameraToWorld indices 12 to 14) as the
 * origin and the negated x and z of the third column as forward. pose() then gives a later
 * observation's position, unit heading and horizontal field of view in that frame. Height is
 * shifted by the origin but never rotated.
 */
package dev.zenmevan.capture

import kotlin.math.atan
import kotlin.math.max
import kotlin.math.sqrt

/** Horizontal frame anchored at a camera position, with axes in the ground plane. */
data class LocalCoordinateFrame(
    val originX: Float,
    val originY: Float,
    val originZ: Float,
    val rightX: Float,
    val rightZ: Float,
    val forwardX: Float,
    val forwardZ: Float,
) {
    /**
     * Example: forward (0,-1) and right (1,0), with the origin at zero, map world (2,5,-3) to x =
     * 2, y = 5 and z = 3.
     */
    fun point(world: WorldPoint): WorldPoint {
        val x = world.x - originX
        val y = world.y - originY
        val z = world.z - originZ
        return WorldPoint(
            x = x * rightX + z * rightZ,
            y = y,
            z = x * forwardX + z * forwardZ,
            confidence = world.confidence,
        )
    }

    fun pose(observation: FrameObservation): MapPose {
        val point = point(
            WorldPoint(
                observation.cameraToWorld[12],
                observation.cameraToWorld[13],
                observation.cameraToWorld[14],
                1f,
            ),
        )
        val rawX = -observation.cameraToWorld[8]
        val rawZ = -observation.cameraToWorld[10]
        // The 1e-4 floor stops a divide by zero when the camera looks straight up or down. The
        // heading then shrinks towards zero instead of becoming NaN.
        val rawLength = max(1e-4f, sqrt(rawX * rawX + rawZ * rawZ))
        val nx = rawX / rawLength
        val nz = rawZ / rawLength
        val localX = nx * rightX + nz * rightZ
        val localZ = nx * forwardX + nz * forwardZ
        // This renormalises after rotation, so the pose heading stays unit length whenever the raw
        // heading was non-degenerate.
        val localLength = max(1e-4f, sqrt(localX * localX + localZ * localZ))
        // fov = 2·atan(width / (2·fx)). For example, a width of 1920 and an fx of 960 give atan(1)
        // = 45°, so the fov is 90°.
        val fov = Math.toDegrees(
            2.0 * atan((observation.imageWidth / (2f * observation.fx)).toDouble()),
        ).toFloat()
        return MapPose(point.x, point.z, localX / localLength, localZ / localLength, fov)
    }

    companion object {
        /** Builds a frame at the camera position, facing the camera's horizontal viewing direction. */
        fun from(observation: FrameObservation): LocalCoordinateFrame {
            val rawX = -observation.cameraToWorld[8]
            val rawZ = -observation.cameraToWorld[10]
            val rawLength = max(1e-4f, sqrt(rawX * rawX + rawZ * rawZ))
            val forwardX = rawX / rawLength
            val forwardZ = rawZ / rawLength
            // Right is forward turned a quarter turn in the ground plane, so forward (0,-1) gives
            // right (1,0).
            val rightX = -forwardZ
            val rightZ = forwardX
            return LocalCoordinateFrame(
                originX = observation.cameraToWorld[12],
                originY = observation.cameraToWorld[13],
                originZ = observation.cameraToWorld[14],
                rightX = rightX,
                rightZ = rightZ,
                forwardX = forwardX,
                forwardZ = forwardZ,
            )
        }
    }
}
