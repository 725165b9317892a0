/*
 * Keeps a bounded map of confident, nearby point-cloud samples and turns a subsample of them into
 * normalized screen points for live GL feedback. onObservation filters each frame's world points,
 * buckets them into 5 cm voxels keyed by their local-frame position, evicts the least recently
 * seen voxels, then reprojects through worldToClip. contribute copies that projection, plus how
 * long ago the last cloud arrived, into a FeedbackBuilder. reset returns every field to its
 * starting state.
 */
package dev.zenmevan.capture

import kotlin.math.floor
import kotlin.math.max
import kotlin.math.sqrt

class DynamicPointCloudFeedbackMode : CaptureFeedbackMode {
    override val id: String = "dynamic-point-cloud"
    override val requirements: Set<ObservationCapability> =
        setOf(ObservationCapability.POSE, ObservationCapability.POINT_CLOUD)
    override val surfaces: Set<FeedbackSurface> = setOf(FeedbackSurface.LIVE_GL)
    override val cost: FeedbackCost = FeedbackCost.MEDIUM

    /**
     * Insertion order doubles as recency order, and each key holds only the latest sample in that
     * cell.
     */
    private val voxels = LinkedHashMap<String, Voxel>()
    private var projected: List<ScreenPoint> = emptyList()
    private var currentTimestampNs: Long = 0L
    /**
     * Zero means no cloud has arrived yet, which contribute uses to leave staleness unset.
     */
    private var lastCloudNs: Long = 0L

    override fun onObservation(observation: FrameObservation, frame: LocalCoordinateFrame) {
        currentTimestampNs = observation.timestampNs
        // Frames without points still advance the timestamp and reproject, so the reported
        // staleness keeps growing.
        if (observation.worldPoints.isNotEmpty()) {
            // Camera position taken from the translation column of cameraToWorld.
            val originMeters = WorldPoint(
                observation.cameraToWorld[12],
                observation.cameraToWorld[13],
                observation.cameraToWorld[14],
                1f,
            )
            observation.worldPoints
                .asSequence()
                .filter { it.confidence >= MIN_CONFIDENCE }
                .filter {
                    // Distance is measured in world coordinates from the camera, before conversion
                    // into the local frame.
                    val distance = distance(it, originMeters)
                    distance in MIN_DISTANCE_METERS..MAX_DISTANCE_METERS
                }
                .forEach { sourcePoint ->
                    val point = frame.point(sourcePoint)
                    // floor keeps negative coordinates in their own cells: x = 0.12 gives 2, while
                    // x = -0.01 gives -1 rather than 0.
                    val key = "${floor(point.x / VOXEL_METERS).toInt()}:" +
                        "${floor(point.y / VOXEL_METERS).toInt()}:" +
                        "${floor(point.z / VOXEL_METERS).toInt()}"
                    // Re-insert so the voxel moves to the end of the insertion order.
                    voxels.remove(key)
                    voxels[key] =
                        Voxel(
                            local = point,
                            world = sourcePoint,
                            lastSeenNs = observation.timestampNs,
                        )
                }
            // Evict the least recently seen voxels first.
            while (voxels.size > MAX_VOXELS) {
                val oldest = voxels.entries.first().key
                voxels.remove(oldest)
            }
            // Set whenever the frame carried points, even if the filters rejected all of them.
            lastCloudNs = observation.timestampNs
        }

        // With no worldToClip matrix, nothing is drawn for this frame.
        projected = observation.worldToClip?.let { matrix ->
            val stride = max(1, voxels.size / MAX_RENDER_POINTS)
            voxels.values
                .asSequence()
                .filterIndexed { index, _ -> index % stride == 0 }
                .take(MAX_RENDER_POINTS)
                .mapNotNull { project(matrix, it.world) }
                .toList()
        }.orEmpty()
    }

    override fun contribute(builder: FeedbackBuilder) {
        builder.points.addAll(projected)
        if (lastCloudNs > 0L) {
            // A 250,000,000 ns gap reports 250 ms, and max stops a backward timestamp from giving
            // a negative value.
            builder.stalePointCloudMs =
                max(0L, (currentTimestampNs - lastCloudNs) / 1_000_000L)
        }
    }

    override fun retainedPoints(): Int = voxels.size

    override fun reset() {
        voxels.clear()
        projected = emptyList()
        lastCloudNs = 0L
        currentTimestampNs = 0L
    }

    private data class Voxel(
        val local: WorldPoint,
        val world: WorldPoint,
        val lastSeenNs: Long,
    )

    companion object {
        const val VOXEL_METERS = 0.05f
        const val MAX_VOXELS = 20_000
        const val MAX_RENDER_POINTS = 5_000
        const val MIN_CONFIDENCE = 0.5f
        const val MIN_DISTANCE_METERS = 0.2f
        const val MAX_DISTANCE_METERS = 8f

        private fun distance(a: WorldPoint, b: WorldPoint): Float {
            val dx = a.x - b.x
            val dy = a.y - b.y
            val dz = a.z - b.z
            return sqrt(dx * dx + dy * dy + dz * dz)
        }

        // Projects into normalized screen coordinates; null when behind the camera or off screen.
        private fun project(matrix: FloatArray, point: WorldPoint): ScreenPoint? {
            // Indexing is column-major, as in OpenGL: row 0 of the matrix is read from elements 0,
            // 4, 8 and 12.
            val x = matrix[0] * point.x + matrix[4] * point.y + matrix[8] * point.z + matrix[12]
            val y = matrix[1] * point.x + matrix[5] * point.y + matrix[9] * point.z + matrix[13]
            val w = matrix[3] * point.x + matrix[7] * point.y + matrix[11] * point.z + matrix[15]
            // A w at or near zero, or negative, means the point is at or behind the camera plane.
            if (w <= 0.001f) return null
            val ndcX = x / w
            val ndcY = y / w
            if (ndcX !in -1f..1f || ndcY !in -1f..1f) return null
            // NDC (0, 1) maps to (0.5, 0), because y is flipped so that 0 is the top of the
            // screen.
            return ScreenPoint(
                x = (ndcX + 1f) / 2f,
                y = (1f - ndcY) / 2f,
                confidence = point.confidence,
            )
        }
    }
}
