/*
 * Holds a file-private record pairing a point's local and world positions with a last-seen time.
 */
package dev.zenmevan.capture

/**
 * Data-class equality and hashing include the mutable lastSeenNs.
 */
private data class Voxel(val local: WorldPoint, val world: WorldPoint, var lastSeenNs: Long)
