package dev.zenmevan.capture

import org.opencv.core.KeyPoint
import org.opencv.core.Mat

/** One luma view's ORB features and the geometry needed to project them into world space. */
data class OverlapFeatures(
    val timestampNs: Long,
    val keypoints: List<KeyPoint>,
    val descriptors: Mat,
    val width: Int,
    val height: Int,
    val fx: Double,
    val fy: Double,
    val cx: Double,
    val cy: Double,
    val cameraToWorld: FloatArray,
)
