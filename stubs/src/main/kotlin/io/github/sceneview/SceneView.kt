// Stand-in for the unserved SceneView library (io.github.sceneview): only the members the project
// calls, written from their use. It renders nothing: SceneView draws a plain placeholder and calls onFrame
// every frame; the remember functions make the stand-in engine, loader, camera and scene.
package io.github.sceneview

import android.view.Choreographer
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import com.google.android.filament.Engine
import com.google.android.filament.Scene
import com.google.android.filament.View
import com.google.android.filament.Viewport
import io.github.sceneview.loaders.MaterialLoader
import io.github.sceneview.node.CameraNode

/**
 * A plain dark box in place of the rendered scene. Its size becomes the camera's viewport, its
 * [View] the camera's view, and [onFrame] runs on every display frame (a Choreographer frame
 * callback, as a renderer's loop would be) while it is shown.
 */
@Composable
fun SceneView(
    modifier: Modifier,
    engine: Engine,
    materialLoader: MaterialLoader,
    scene: Scene,
    cameraNode: CameraNode,
    onFrame: ((frameTimeNanos: Long) -> Unit)?,
) {
    val view = remember(engine) { View() }
    val frameCallback by rememberUpdatedState(onFrame)
    DisposableEffect(cameraNode, view, scene) {
        cameraNode.view = view
        cameraNode.scene = scene
        val choreographer = Choreographer.getInstance()
        val callback = object : Choreographer.FrameCallback {
            override fun doFrame(frameTimeNanos: Long) {
                frameCallback?.invoke(frameTimeNanos)
                // Asked for 1 ms ahead, so a frame never runs the next one in the same pass of the
                // main looper (a host that runs whatever is due, such as Robolectric, gets control back).
                choreographer.postFrameCallbackDelayed(this, 1)
            }
        }
        choreographer.postFrameCallback(callback)
        onDispose { choreographer.removeFrameCallback(callback) }
    }
    Box(
        modifier
            .background(Color(0xFF1E2126))
            .onSizeChanged { cameraNode.viewport = Viewport(0, 0, it.width, it.height) },
    )
}

@Composable
fun rememberEngine(): Engine = remember { Engine.create() }

@Composable
fun rememberMaterialLoader(engine: Engine): MaterialLoader {
    val context = LocalContext.current
    return remember(engine, context) { MaterialLoader(engine, context) }
}

@Composable
fun rememberCameraNode(engine: Engine): CameraNode = remember(engine) { CameraNode(engine) }

@Composable
fun rememberScene(engine: Engine): Scene = remember(engine) { Scene() }
