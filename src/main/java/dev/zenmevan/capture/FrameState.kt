/*
 * Holds mutable per-frame rendering state: a frame counter and last timestamp, color grading,
 * camera position and projection matrices.
 */
package dev.zenmevan.capture

import com.google.android.filament.ColorGrading
import dev.romainguy.kotlin.math.Float3

internal class FrameState {
  var frames = 0
  var lastNs = 0L
  var grading: ColorGrading? = null
  var qualityApplied = false
  var cameraPosition = Float3(0f, 0f, 3f)
  var projectionWidth = -1
  var projectionHeight = -1
  /**
   * Starts as NaN, which compares unequal to every float, itself included.
   */
  var appliedEv = Float.NaN
  var viewProjection = FloatArray(16)
  var cameraProjection = floatArrayOf(1f, 1f, 1f, 1f)
}
