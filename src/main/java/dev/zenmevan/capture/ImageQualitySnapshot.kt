/*
 * Holds the result of one image-quality estimate, and json() turns it into a flat JSONObject
 * tagged with a fixed id and version 1. The defaults describe a neutral state, with zero metrics
 * and a modifier and meanModifier of 1.
 */
package dev.zenmevan.capture

import org.json.JSONObject

data class ImageQualitySnapshot(
    val available: Boolean,
    val cue: ImageQualityCue?,
    val angularVelocityDegreesPerSecond: Float = 0f,
    val clippedDarkFraction: Float = 0f,
    val clippedBrightFraction: Float = 0f,
    val sharpness: Float = 0f,
    val sceneDetail: Float = 0f,
    val modifier: Float = 1f,
    val observationCount: Long = 0,
    val affectedCount: Long = 0,
    val meanModifier: Float = 1f,
) {
    fun json(): JSONObject = JSONObject()
        .put("id", "quality-estimator")
        .put("version", 1)
        .put("available", available)
        .also { o -> cue?.let { o.put("cue", it.name.lowercase()) } }
        .put("angular_velocity_deg_s", angularVelocityDegreesPerSecond)
        .put("clipped_dark_fraction", clippedDarkFraction)
        .put("clipped_bright_fraction", clippedBrightFraction)
        .put("sharpness", sharpness)
        .put("scene_detail", sceneDetail)
        .put("modifier", modifier)
        .put("observation_count", observationCount)
        .put("affected_count", affectedCount)
        .put("mean_modifier", meanModifier)
}
