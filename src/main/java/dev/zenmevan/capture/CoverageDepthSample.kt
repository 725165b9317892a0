/*
 * One 3D point with confidence; incidence cosine and camera distance default to null.
 */
package dev.zenmevan.capture

data class CoverageDepthSample(
    val x: Float,
    val y: Float,
    val z: Float,
    val confidence: Float,
    val incidenceCosine: Float? = null,
    val cameraDistanceMeters: Float? = null,
)
