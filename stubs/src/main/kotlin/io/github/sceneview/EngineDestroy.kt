// Stand-in for the unserved SceneView library (io.github.sceneview): only the members the project
// calls, written from their use. It renders nothing: the destroy helpers drop the stand-in engine's records,
// and the destroy queue only keeps the textures handed to it (there is no GPU memory to free).
package io.github.sceneview

import com.google.android.filament.Engine
import com.google.android.filament.EntityManager
import com.google.android.filament.IndexBuffer
import com.google.android.filament.Texture
import com.google.android.filament.VertexBuffer
import java.util.WeakHashMap

fun Engine.safeDestroyEntity(entity: Int) {
    transformManager.destroy(entity)
    EntityManager.get().destroy(entity)
}

fun Engine.safeDestroyRenderable(entity: Int) = renderableManager.destroy(entity)

/** Vertex and index buffers hold only JVM memory here, so there is nothing to release. */
@Suppress("UNUSED_PARAMETER")
fun Engine.safeDestroyVertexBuffer(vertexBuffer: VertexBuffer) = Unit

@Suppress("UNUSED_PARAMETER")
fun Engine.safeDestroyIndexBuffer(indexBuffer: IndexBuffer) = Unit

/** One queue per engine for textures whose destruction is deferred. */
class EngineDestroyQueue private constructor() {
    private val textures = ArrayList<Texture>()

    fun enqueueTexture(texture: Texture) = synchronized(textures) { textures += texture }

    companion object {
        private val queues = WeakHashMap<Engine, EngineDestroyQueue>()

        fun of(engine: Engine): EngineDestroyQueue =
            synchronized(queues) { queues.getOrPut(engine) { EngineDestroyQueue() } }
    }
}
