// Stand-in for the unserved SceneView library (io.github.sceneview): only the members the project
// calls, written from their use. It renders nothing: SceneView draws a plain placeholder and calls onFrame
// every frame; the remember functions make the stand-in engine, loader, camera and scene.
package io.github.sceneview

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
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
 * [View] the camera's view, and [onFrame] runs on every frame of the composition's frame clock.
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
    LaunchedEffect(cameraNode, view, scene) {
        cameraNode.view = view
        cameraNode.scene = scene
        while (true) {
            withFrameNanos { frameTimeNanos -> frameCallback?.invoke(frameTimeNanos) }
        }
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
