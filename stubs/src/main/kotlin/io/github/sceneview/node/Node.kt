// Stand-in for the unserved SceneView library (io.github.sceneview): only the members the project
// calls, written from their use. It renders nothing: a node owns an entity with a transform and an identity
// world transform; onFrame and destroy are the hooks subclasses extend.
package io.github.sceneview.node

import com.google.android.filament.Engine
import com.google.android.filament.EntityManager
import com.google.android.filament.TransformManager
import dev.romainguy.kotlin.math.Mat4

open class Node(val engine: Engine) {
    val entity: Int = EntityManager.get().create()
    val transformManager: TransformManager get() = engine.transformManager
    val transformInstance: Int = transformManager.create(entity, 0, null)
    open val worldTransform: Mat4 get() = Mat4()

    open fun onFrame(frameTimeNanos: Long) {}

    open fun destroy() {
        transformManager.destroy(entity)
        EntityManager.get().destroy(entity)
    }
}
