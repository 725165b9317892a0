/*
 * Lists the feedback surfaces as enum constants whose ordinals follow declaration order.
 */
package dev.zenmevan.capture

enum class FeedbackSurface {
    LIVE_GL,
    HUD,
    MINI_MAP,
    REVIEW,
    HAPTIC,
}
