/*
 * Per-mode update count, update times in milliseconds, and retained point count.
 */
package dev.zenmevan.capture

data class FeedbackPerformance(
  val updateCount: Long = 0,
  val averageUpdateMs: Float = 0f,
  val p95UpdateMs: Float = 0f,
  val maximumUpdateMs: Float = 0f,
  val retainedPoints: Int = 0,
)
