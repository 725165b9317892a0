/*
 * Camera ground-plane position, unit heading and horizontal field of view.
 */
package dev.zenmevan.capture

data class MapPose(
    val x: Float,
    val z: Float,
    val forwardX: Float,
    val forwardZ: Float,
    val horizontalFovDegrees: Float,
)
