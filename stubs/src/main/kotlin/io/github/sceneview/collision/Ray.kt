// Stand-in for the unserved SceneView library (io.github.sceneview): only the members the project
// calls, written from their use. It renders nothing: a ray and a hit, as the camera's picking returns them.
package io.github.sceneview.collision

import dev.romainguy.kotlin.math.Float3

/** A ray from [origin] along the unit vector [direction]. */
class Ray(val origin: Float3, val direction: Float3) {
    fun getPoint(distance: Float) = Float3(
        origin.x + direction.x * distance,
        origin.y + direction.y * distance,
        origin.z + direction.z * distance,
    )
}

/** A world-space point where a pick ray met a renderable's bounds, at [distance] along the ray. */
class HitResult(val worldPosition: Float3, val distance: Float)
