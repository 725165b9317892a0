/*
 * The relative cost each feedback mode declares; the point-cloud mode reports MEDIUM.
 */
package dev.zenmevan.capture

enum class FeedbackCost {
    LOW,
    MEDIUM,
    HIGH,
}
