package dev.zenmevan.capture

import dev.romainguy.kotlin.math.Float3
import io.github.sceneview.node.CameraNode
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sign
import kotlin.math.sin
import kotlin.math.sqrt

// =============================================================================
// Splat Camera Controller — Sticky drag with velocity decay
//
// While a drag is in progress, raw pointer deltas (pixels) are summed into
// per-input "velocity" accumulators. Each frame, those velocities drive
// camera change through a power-law response curve (acceleration) and
// decay toward zero once the user lets go.
//
// All five input axes (orbit X / Y, pan X / Y, zoom) are held as velocity state.
// =============================================================================
class SplatCameraController(
    target: Float3,
    distance: Float,
    azim: Float = 0.3f,
    elev: Float = 0.2f,
    val worldUpY: Float = 1f,
) {
    @Volatile
    var target = target

    @Volatile
    var distance = distance

    @Volatile
    var azim = azim

    @Volatile
    var elev = elev

    /**
     * Response curve exponent. Maps drag velocity (px) → angular rate (rad/sec-ish):
     *   1.0 = linear (raw input mapping)
     *   >1.0 = acceleration ramp (slow start, fast finish)
     *   <1.0 = front-loaded (instant initial response, tapers off)
     */
    var acceleration = 1f

    // Per-60fps-frame multiplier on each velocity accumulator. No timing dependence —
    // decay rate stays identical whether the compositor runs at 30 / 60 / 90 Hz.
    var decay = 0.9f
    /**
     * After damping, a velocity below this magnitude snaps to zero, so motion stops instead of
     * shrinking forever.
     */
    var threshold = 0.0001f

    // px → velocity-accumulator scale. Applied to raw drag deltas when calling addOrbit/Pan/Zoom.
    var orbitInputScale = 0.0004f
    var panInputScale = 0.000125f
    var zoomInputScale = 0.0005f

    /**
     * Zoom floor. When zoom would go past it, the distance is clamped here, and the target may be
     * pushed forward.
     */
    var minDistance = 0.02f

    // Zoom push: when distance hits minimum, also push the focus point
    // along the forward ray so further zoom continues to advance.
    var pushFocusPoint = true

    // Animation: smooth target transition
    private var animTo: Float3? = null
    private var animFrom = Float3(0f, 0f, 0f)
    private var animElapsed = 0f
    /**
     * Seconds; 0.25 gives the 250ms stated on animateTargetTo.
     */
    private val animDuration = 0.25f

    // Spring / velocity accumulators
    private var vOrbitX = 0f
    private var vOrbitY = 0f
    private var vPanX = 0f
    private var vPanY = 0f
    private var vZoom = 0f

    /**
     * Guards the velocity accumulators and animation state that input calls and update() share.
     */
    private val lock = Any()

    /** A drag drives velocity. Don't touch anything else here — let update() integrate. */
    fun addOrbit(dxPx: Float, dyPx: Float) = synchronized(lock) {
        // Deltas add up until update() reads them. Example: a 100 px drag adds 100 × 0.0004 = 0.04
        // to vOrbitX.
        vOrbitX += dxPx * orbitInputScale
        vOrbitY += dyPx * orbitInputScale
    }

    fun addPan(dxPx: Float, dyPx: Float) = synchronized(lock) {
        vPanX += dxPx * panInputScale
        vPanY += dyPx * panInputScale
    }

    fun addZoom(deltaPx: Float) = synchronized(lock) {
        vZoom += deltaPx * zoomInputScale
    }

    /** Halt all motion immediately (preserves position). */
    fun clearVelocity() = synchronized(lock) {
        vOrbitX = 0f; vOrbitY = 0f; vPanX = 0f; vPanY = 0f; vZoom = 0f
    }

    /** Smoothly move the target to [point] over the next 250ms. */
    fun animateTargetTo(point: Float3) = synchronized(lock) {
        // Starts from the current target, so a call made mid-animation restarts smoothly from
        // where the camera is now.
        animFrom = target
        animTo = point
        animElapsed = 0f
    }

    /**
     * Power-law response on instantaneous velocity. With acceleration > 1 the
     * same drag traverses more angle as velocity grows; with values < 1 the
     * camera responds quickly even to slow drags.
     */
    private fun response(v: Float): Float {
        // acceleration must be nonzero because the result is divided by it. Example: v = 0.04, a =
        // 2 gives 0.0016 / 2 = 0.0008; a = 1 gives 0.04 unchanged.
        val a = acceleration
        // For a ≤ 0, 0^a is 1 or infinite, and sign(0) × infinity would give NaN, so zero returns
        // early.
        if (v == 0f) return 0f
        return sign(v) *
            abs(v).toDouble().pow(a.toDouble()).toFloat() / a
    }

    fun update(dt: Float, cameraNode: CameraNode) {
        // A long stall moves the camera at most six 60fps frames' worth, and a negative dt is
        // treated as zero.
        val clampedDt = dt.coerceIn(0f, 0.1f)
        // Angular motion is rate-based: response() output × frameScale gives per-real-second radians.
        val frameScale = clampedDt * 60f
        // Friction is per-frame: decay^(frameScale) so each 60fps frame applies `decay` exactly,
        // independent of how many frames actually fit into clampedDt.
        val power = frameScale.toDouble()
        // Example: dt = 1/30 gives frameScale 2 and damping 0.9² = 0.81, the same as two 60fps
        // frames.
        val damping = decay.toDouble().pow(power).toFloat()

        val eye: Float3
        synchronized(lock) {
            // Smooth target animation (only animated path)
            animTo?.let { to ->
                animElapsed += clampedDt
                val t = (animElapsed / animDuration).coerceIn(0f, 1f)
                // Ease-out cubic: t = 0.5 gives eased = 0.875.
                val eased = 1f - (1f - t).toDouble().pow(3.0).toFloat()
                target = Float3(
                    animFrom.x + (to.x - animFrom.x) * eased,
                    animFrom.y + (to.y - animFrom.y) * eased,
                    animFrom.z + (to.z - animFrom.z) * eased,
                )
                if (t >= 1f) {
                    animTo = null
                    animFrom = target
                }
            }

            // Apply velocity → position. response() shapes the curve so the user
            // sees linear-or-accelerating angular change for increasing drag speed.
            azim -= response(vOrbitX) * frameScale
            elev += response(vOrbitY) * frameScale
            // ±1.55 rad stays just short of ±π/2 (≈1.5708), so forward never lines up with world
            // up and the right vector keeps a length.
            elev = elev.coerceIn(minElev, maxElev)

            val cosE = cos(elev.toDouble()).toFloat()
            val sinE = sin(elev.toDouble()).toFloat()
            val sinA = sin(azim.toDouble()).toFloat()
            val cosA = cos(azim.toDouble()).toFloat()

            // Direction from target to eye
            val dirX = sinA * cosE
            val dirY = sinE
            val dirZ = cosA * cosE

            val tx = target.x; val ty = target.y; val tz = target.z

            // Pan in screen-space (right + cross-product up)
            val fwdX = -dirX; val fwdY = -dirY; val fwdZ = -dirZ
            // right = forward × (0, worldUpY, 0); the zero terms of up are written out.
            var rx = fwdY * 0f - fwdZ * worldUpY
            var ry = fwdZ * 0f - fwdX * 0f
            var rz = fwdX * worldUpY - fwdY * 0f
            val rlen = sqrt(rx * rx + ry * ry + rz * rz)
            // Normalize only when nonzero. A zero length leaves right as a zero vector rather than
            // dividing by zero.
            if (rlen > 1e-6f) { rx /= rlen; ry /= rlen; rz /= rlen }
            // up = right × forward, which is the camera's screen-space up.
            val ux = ry * fwdZ - rz * fwdY
            val uy = rz * fwdX - rx * fwdZ
            val uz = rx * fwdY - ry * fwdX

            // Pan speed grows with distance, capped at 50 × 0.5 = 25.
            val panScale = distance.coerceAtMost(50f) * 0.5f
            val panDx = response(vPanX) * frameScale * panScale
            val panDy = response(vPanY) * frameScale * panScale

            // A positive horizontal pan moves the target along −right.
            var ntx = tx + (rx * -panDx + ux * panDy)
            var nty = ty + (ry * -panDx + uy * panDy)
            var ntz = tz + (rz * -panDx + uz * panDy)
            // Zoom is proportional to distance. Example: response 0.01 at frameScale 1 shrinks the
            // distance by 1%.
            var ndist = distance - response(vZoom) * frameScale * distance

            if (ndist < minDistance) {
                if (pushFocusPoint) {
                    // Example: minDistance 0.02 and ndist −0.03 give an overshoot of 0.05, so the
                    // target advances 0.05 along forward.
                    val overshoot = minDistance - ndist
                    ntx += fwdX * overshoot
                    nty += fwdY * overshoot
                    ntz += fwdZ * overshoot
                }
                ndist = minDistance
            }

            distance = ndist.coerceAtLeast(minDistance * 0.1f)
            target = Float3(ntx, nty, ntz)

            // Friction
            vOrbitX *= damping
            vOrbitY *= damping
            vPanX *= damping
            vPanY *= damping
            vZoom *= damping
            if (abs(vOrbitX) < threshold) vOrbitX = 0f
            if (abs(vOrbitY) < threshold) vOrbitY = 0f
            if (abs(vPanX) < threshold) vPanX = 0f
            if (abs(vPanY) < threshold) vPanY = 0f
            if (abs(vZoom) < threshold) vZoom = 0f

            // The eye is computed inside the lock from the just-updated target and distance;
            // lookAt runs after the lock is released.
            eye = Float3(target.x + distance * dirX, target.y + distance * dirY, target.z + distance * dirZ)
        }
        cameraNode.lookAt(eye, target, Float3(0f, worldUpY, 0f))
    }

    /**
     * Radians.
     */
    var minElev: Float = -1.55f
    var maxElev: Float = 1.55f
}
