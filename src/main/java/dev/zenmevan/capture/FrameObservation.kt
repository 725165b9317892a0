/*
 * Bundles what one captured frame carries: timestamp, tracking flag, camera-to-world pose, pinhole
 * intrinsics and image size, plus optional world points, clip matrix, estimator JPEG or luma data,
 * image path and depth.
 */
package dev.zenmevan.capture

data class FrameObservation(
  val timestampNs: Long,
  val tracking: Boolean,
  val cameraToWorld: FloatArray,
  val fx: Float,
  val fy: Float,
  val cx: Float,
  val cy: Float,
  val imageWidth: Int,
  val imageHeight: Int,
  val worldPoints: List<WorldPoint> = emptyList(),
  val worldToClip: FloatArray? = null,
  val estimatorJpeg: ByteArray? = null,
  val estimatorLuma: ByteArray? = null,
  val estimatorLumaWidth: Int = 0,
  val estimatorLumaHeight: Int = 0,
  val imagePath: String? = null,
  val depth: CoverageDepthObservation? = null,
  val acquiredMonotonicNs: Long = 0,
)
