package dev.zenmevan.capture.splat

import io.github.sceneview.core.splat.SplatCloud

/**
 * Builds a SceneView [SplatCloud] from decoded splat data.
 */
fun SplatDecoding.Decoded.toSplatCloud(): SplatCloud = SplatCloud(
    count = count,
    positions = positions,
    scales = scales,
    rotations = rotations,
    colors = colors,
    opacities = opacities,
)
