/*
 * The three cues ImageQualityEstimator can raise, each with message text.
 */
package dev.zenmevan.capture

enum class ImageQualityCue(val message: String) {
  HOLD_STILL("Hold still"),
  TOO_DARK("Too dark"),
  REFOCUS("Refocus"),
}
