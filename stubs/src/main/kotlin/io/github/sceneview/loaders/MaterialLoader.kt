// Stand-in for the unserved SceneView library (io.github.sceneview): only the members the project
// calls, written from their use. It renders nothing: the loader reads the material asset's bytes and makes
// stand-in Filament materials and instances from them.
package io.github.sceneview.loaders

import android.content.Context
import com.google.android.filament.Engine
import com.google.android.filament.Material
import com.google.android.filament.MaterialInstance

class MaterialLoader(val engine: Engine, private val context: Context) {
    private val instances = ArrayList<MaterialInstance>()

    /** Reads [assetFileLocation] from the app's assets; a missing asset throws. */
    fun createMaterial(assetFileLocation: String): Material =
        Material(context.assets.open(assetFileLocation).use { it.readBytes() })

    fun createInstance(material: Material): MaterialInstance =
        material.createInstance().also { synchronized(instances) { instances += it } }

    fun destroyMaterialInstance(materialInstance: MaterialInstance) {
        synchronized(instances) { instances -= materialInstance }
    }
}
