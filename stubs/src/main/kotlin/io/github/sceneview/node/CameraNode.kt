// Stand-in for the unserved SceneView library (io.github.sceneview): only the members the project
// calls, written from their use. It renders nothing: the camera keeps a look-at pose and a perspective
// projection as real matrices, so picking (screenPointToRay, hitTest) is real geometry.
package io.github.sceneview.node

import com.google.android.filament.Camera
import com.google.android.filament.Engine
import com.google.android.filament.Scene
import com.google.android.filament.View
import com.google.android.filament.Viewport
import dev.romainguy.kotlin.math.Float3
import dev.romainguy.kotlin.math.Float4
import dev.romainguy.kotlin.math.Mat4
import dev.romainguy.kotlin.math.inverse
import dev.romainguy.kotlin.math.normalize
import io.github.sceneview.collision.HitResult
import io.github.sceneview.collision.Ray
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.tan

private const val NEAR = 0.05f
private const val FAR = 1000f

/**
 * A camera looking down its -Z axis. [viewport], [view] and [scene] are set by the SceneView it
 * is shown in; the projection follows the viewport's aspect ratio.
 */
class CameraNode(engine: Engine) : Node(engine) {
    @Volatile var viewport: Viewport? = null
    @Volatile var view: View? = null
    @Volatile internal var scene: Scene? = null

    private var fovDegrees = 45.0
    private var fovDirection = Camera.Fov.VERTICAL

    /** World to camera. */
    @Volatile var viewTransform: Mat4 = Mat4()
        private set

    val worldPosition: Float3
        get() = inverse(viewTransform).w.let { Float3(it.x, it.y, it.z) }

    override val worldTransform: Mat4 get() = inverse(viewTransform)

    val projectionTransform: Mat4
        get() {
            val aspect = viewport?.takeIf { it.width > 0 && it.height > 0 }
                ?.let { it.width.toFloat() / it.height } ?: 1f
            val focal = (1.0 / tan(Math.toRadians(fovDegrees) / 2)).toFloat()
            val sx = if (fovDirection == Camera.Fov.HORIZONTAL) focal else focal / aspect
            val sy = if (fovDirection == Camera.Fov.HORIZONTAL) focal * aspect else focal
            return Mat4(
                Float4(sx, 0f, 0f, 0f),
                Float4(0f, sy, 0f, 0f),
                Float4(0f, 0f, -(FAR + NEAR) / (FAR - NEAR), -1f),
                Float4(0f, 0f, -2f * FAR * NEAR / (FAR - NEAR), 0f),
            )
        }

    fun setProjection(fovInDegrees: Double, direction: Camera.Fov) {
        fovDegrees = fovInDegrees
        fovDirection = direction
    }

    fun lookAt(eye: Float3, target: Float3, up: Float3) {
        val f = normalize(Float3(target.x - eye.x, target.y - eye.y, target.z - eye.z))
        val s = normalize(cross(f, up))
        val u = cross(s, f)
        viewTransform = Mat4(
            Float4(s.x, u.x, -f.x, 0f),
            Float4(s.y, u.y, -f.y, 0f),
            Float4(s.z, u.z, -f.z, 0f),
            Float4(-dot(s, eye), -dot(u, eye), dot(f, eye), 1f),
        )
    }

    /** The ray through pixel ([x], [y]) of the viewport (origin top left), from the near plane. */
    fun screenPointToRay(x: Float, y: Float): Ray {
        val viewport = checkNotNull(viewport) { "camera has no viewport" }
        val ndcX = 2f * x / viewport.width - 1f
        val ndcY = 1f - 2f * y / viewport.height
        val unproject = inverse(projectionTransform * viewTransform)
        val near = unproject * Float4(ndcX, ndcY, -1f, 1f)
        val far = unproject * Float4(ndcX, ndcY, 1f, 1f)
        val origin = Float3(near.x / near.w, near.y / near.w, near.z / near.w)
        val end = Float3(far.x / far.w, far.y / far.w, far.z / far.w)
        return Ray(origin, normalize(Float3(end.x - origin.x, end.y - origin.y, end.z - origin.z)))
    }

    /**
     * The visible renderables of the scene whose bounding boxes the ray through ([x], [y]) meets,
     * nearest first. Their transforms are the identity in this stand-in, so the boxes are in world space.
     */
    fun hitTest(x: Float, y: Float): List<HitResult> {
        val scene = scene ?: return emptyList()
        val ray = screenPointToRay(x, y)
        val renderables = engine.renderableManager
        return scene.entities.toList().mapNotNull { entity ->
            val instance = renderables.getInstance(entity)
            if (instance == 0 || renderables.getLayerMask(instance) == 0) return@mapNotNull null
            val box = renderables.getAxisAlignedBoundingBox(instance)
            rayBoxDistance(ray, box.center, box.halfExtent)?.let { HitResult(ray.getPoint(it), it) }
        }.sortedBy { it.distance }
    }

    /** Slab test: the distance at which [ray] enters the box, or null when it misses. */
    private fun rayBoxDistance(ray: Ray, center: FloatArray, half: FloatArray): Float? {
        val origin = floatArrayOf(ray.origin.x, ray.origin.y, ray.origin.z)
        val direction = floatArrayOf(ray.direction.x, ray.direction.y, ray.direction.z)
        var enter = 0f
        var exit = Float.MAX_VALUE
        for (axis in 0..2) {
            val low = center[axis] - half[axis]
            val high = center[axis] + half[axis]
            if (abs(direction[axis]) < 1e-12f) {
                if (origin[axis] < low || origin[axis] > high) return null
            } else {
                val t1 = (low - origin[axis]) / direction[axis]
                val t2 = (high - origin[axis]) / direction[axis]
                enter = max(enter, min(t1, t2))
                exit = min(exit, max(t1, t2))
            }
        }
        return if (enter <= exit) enter else null
    }

    private fun cross(a: Float3, b: Float3) =
        Float3(a.y * b.z - a.z * b.y, a.z * b.x - a.x * b.z, a.x * b.y - a.y * b.x)

    private fun dot(a: Float3, b: Float3) = a.x * b.x + a.y * b.y + a.z * b.z
}
