/*
 * Kinds of observation data a feedback mode can require.
 */
package dev.zenmevan.capture

enum class ObservationCapability { POSE, KEYFRAMES, POINT_CLOUD, RAW_DEPTH, LUMA }
