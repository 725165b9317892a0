/*
 * Handles one touch sequence from the first down until every pointer lifts, passing movement
 * deltas to the camera controller, then judges whether the sequence was a tap. Tap history lives
 * in caller-owned Ref holders so it carries across calls.
 */
package dev.zenmevan.capture

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

import dev.romainguy.kotlin.math.Float3

import io.github.sceneview.node.CameraNode

import kotlin.jvm.internal.Ref
import kotlin.math.hypot

/**
 * Owns touch routing: one finger orbits, two fingers pan+zoom, and a
 * quick single tap counts toward a double-tap-to-refocus.
 */
suspend fun AwaitPointerEventScope.handleTouchGesture(
    controller: SplatCameraController,
    tapPx: Float,
    lastTapMs: Ref.LongRef,
    lastTapX: Ref.FloatRef,
    lastTapY: Ref.FloatRef,
    cameraNode: CameraNode?,
    trainingCenter: Float3,
    trainingRadius: Float,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    // Farthest the single finger has moved from the down point; tap detection compares it against
    // tapPx.
    var maxTravel = 0f
    val downX = down.position.x
    val downY = down.position.y
    val downTime = System.currentTimeMillis()
    down.consume()

    do {
        val event = awaitPointerEvent()
        val pressed = event.changes.filter { it.pressed }
        when {
            pressed.size == 1 -> {
                val c = pressed[0]
                val dx = c.position.x - c.previousPosition.x
                val dy = c.position.y - c.previousPosition.y
                if (dx != 0f || dy != 0f) {
                    controller.addOrbit(dx, dy)
                    c.consume()
                }
                // Measured from the down point, so returning to the start does not erase the
                // earlier reach.
                maxTravel = maxOf(maxTravel, hypot(c.position.x - downX, c.position.y - downY))
            }
            // Pinch: midpoint movement drives pan and the change in finger spacing drives zoom;
            // pointers beyond the first two are ignored.
            pressed.size >= 2 -> {
                val a = pressed[0]
                val b = pressed[1]
                val dist = hypot(a.position.x - b.position.x, a.position.y - b.position.y)
                val prevDist = hypot(
                    a.previousPosition.x - b.previousPosition.x,
                    a.previousPosition.y - b.previousPosition.y,
                )
                val cx = (a.position.x + b.position.x) * 0.5f
                val cy = (a.position.y + b.position.y) * 0.5f
                val pcx = (a.previousPosition.x + b.previousPosition.x) * 0.5f
                val pcy = (a.previousPosition.y + b.previousPosition.y) * 0.5f
                controller.addPan(cx - pcx, cy - pcy)
                controller.addZoom(dist - prevDist)
                pressed.forEach { it.consume() }
                // Any two-finger phase rules out a tap by pushing travel past the threshold.
                maxTravel = tapPx + 1f
            }
        }
    } while (event.changes.any { it.pressed })

    // With tapPx 20, a 15 px wiggle released after 200 ms is a tap; released at 300 ms it is not.
    val isTap = maxTravel < tapPx &&
        (System.currentTimeMillis() - downTime) < 280L
    if (isTap) {
        val now = System.currentTimeMillis()
        val dtMs = now - lastTapMs.element
        val tapDist = hypot(downX - lastTapX.element, downY - lastTapY.element)
        // A double tap needs the previous tap less than 280 ms earlier and within tapPx of this
        // one.
        if (dtMs < 280L && tapDist < tapPx) {
            cameraNode?.let { refocusAt(it, downX, downY, trainingCenter, trainingRadius, controller) }
            // Zeroing the time makes a third quick tap start a new pair instead of refocusing
            // again.
            lastTapMs.element = 0L
        } else {
            lastTapMs.element = now
            lastTapX.element = downX
            lastTapY.element = downY
        }
    }
}
