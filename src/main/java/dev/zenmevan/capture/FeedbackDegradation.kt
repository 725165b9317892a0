/*
 * Records one feedback mode's failure, with the mode's version, its failure time and its last
 * success.
 */
package dev.zenmevan.capture

data class FeedbackDegradation(
    val modeId: String,
    val modeVersion: Int,
    val error: String,
    val failedAtNs: Long,
    val lastSuccessfulAtNs: Long?,
)
