/*
 * Grades frames for motion, darkness and focus, returning an ImageQualitySnapshot with at most one
 * cue and a score modifier. observe expects frames in time order: it keeps the previous
 * observation to turn pose change into angular speed, plus running totals for the affected count
 * and mean modifier; reset clears all of these.
 */
package dev.zenmevan.capture

import kotlin.math.abs
import kotlin.math.max

internal class ImageQualityEstimator {
  private var previous: FrameObservation? = null
  private var count = 0L
  private var affected = 0L
  private var modifierTotal = 0f

  fun observe(observation: FrameObservation): ImageQualitySnapshot {
    val luma = observation.estimatorLuma
    val width = observation.estimatorLumaWidth
    val height = observation.estimatorLumaHeight
    // Missing or undersized luma gives an unrated snapshot and leaves totals untouched, yet the
    // frame still becomes previous for the next turn rate.
    if (luma == null || width < 3 || height < 3 || luma.size < width * height) {
      previous = observation
      return ImageQualitySnapshot(
        false,
        null,
        observationCount = count,
        affectedCount = affected,
        meanModifier = if (count == 0L) 1f else modifierTotal / count,
      )
    }

    val histogram = IntArray(256)
    // Only the first width × height bytes are pixels; any padding after them is left out.
    for (index in 0 until width * height) histogram[luma[index].toInt() and 0xff]++
    val shadow = histogram.take(16).sum().toFloat() / (width * height)
    val bright = histogram.drop(240).sum().toFloat() / (width * height)
    var hf = 0L
    var lap = 0L
    var pixels = 0
    // Every other interior pixel: gradient magnitude and Laplacian response.
    for (y in 1 until height - 1 step 2) {
      for (x in 1 until width - 1 step 2) {
        // i stays one pixel from every edge, so its four neighbours are in range; 640×480 yields
        // 319 × 239 = 76,241 samples.
        val i = y * width + x
        val center = luma[i].toInt() and 0xff
        hf += (abs((luma[i + 1].toInt() and 0xff) - (luma[i - 1].toInt() and 0xff)) +
          abs((luma[i + width].toInt() and 0xff) - (luma[i - width].toInt() and 0xff))).toLong()
        lap += abs(
          4 * center
            - (luma[i - 1].toInt() and 0xff)
            - (luma[i + 1].toInt() and 0xff)
            - (luma[i - width].toInt() and 0xff)
            - (luma[i + width].toInt() and 0xff),
        ).toLong()
        pixels++
      }
    }
    // Per-sample means over 255, so edge lies in 0–2 and focus in 0–4.
    val edge = hf.toFloat() / max(1, pixels) / 255f
    val focus = lap.toFloat() / max(1, pixels) / 255f
    val prior = previous
    // Angular speed in degrees per second since the previous frame.
    val turn = if (prior != null && observation.timestampNs > prior.timestampNs) {
      // For example, 10° over 0.2 s is 50°/s, above the 35 limit; a first frame or non-advancing
      // timestamp gives 0.
      PoseKeyframeSelector.rotationDegrees(prior.cameraToWorld, observation.cameraToWorld) /
        ((observation.timestampNs - prior.timestampNs) / 1_000_000_000f)
    } else 0f
    previous = observation
    // Priority order: a fast turn hides darkness, darkness hides blur; REFOCUS needs strong
    // gradients but weak Laplacian.
    val cue = when {
      turn > 35f -> ImageQualityCue.HOLD_STILL
      shadow > 0.45f -> ImageQualityCue.TOO_DARK
      edge > 0.06f && focus < 0.025f -> ImageQualityCue.REFOCUS
      else -> null
    }
    val modifier = when (cue) {
      null -> 1f
      ImageQualityCue.HOLD_STILL -> 0.60f
      ImageQualityCue.TOO_DARK -> 0.50f
      ImageQualityCue.REFOCUS -> 0.65f
    }
    // Only rated frames enter the totals, so the mean is over count, not every call.
    count++
    if (modifier < 1f) affected++
    modifierTotal += modifier
    return ImageQualitySnapshot(true, cue, turn, shadow, bright, focus, edge, modifier, count, affected, modifierTotal / count)
  }

  fun reset() {
    // With previous cleared, the next rated frame reports a turn of 0.
    previous = null
    count = 0L
    affected = 0L
    modifierTotal = 0f
  }
}
