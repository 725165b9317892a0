// Stand-in for the unserved SceneView library (io.github.sceneview): only the members the project
// calls, written from their use. It renders nothing: a splat cloud is only the data it is given.
package io.github.sceneview.core.splat

/**
 * [count] splats: 3 floats each in [positions] and [scales], 4 in [rotations], 3 in [colors] and
 * 1 in [opacities].
 */
class SplatCloud(
    val count: Int,
    val positions: FloatArray,
    val scales: FloatArray,
    val rotations: FloatArray,
    val colors: FloatArray,
    val opacities: FloatArray,
)
