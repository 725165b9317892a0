/*
 * Builds a voxel map of how well a scanned scene has been seen, and adds helpers for foreground
 * filtering, sprite sizing and occlusion tests. observeGeometry marks cells, raising their
 * confidence and closest inspection distance. observeAccepted turns a frame's samples into
 * direction-and-distance updates, applying them at once or queueing them per frame until
 * connectFrames. All per-cell data lives in parallel arrays indexed by the slot that the
 * open-addressing lookup returns. snapshot turns that state into coarser summary cells and
 * per-voxel render cells.
 */
package dev.zenmevan.capture

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

class CoverageMap(
    pitchMeters: Float = 0.05f,
    private val maximumCells: Int = 100_000,
    private val maximumPendingBytes: Int = 4 * 1024 * 1024,
) {
    // Smallest power of two that keeps the open-addressing table below 65% load.
    private var tableCapacity = 1
    /**
     * With the default 100_000 cells, 131072 slots give only 85196.8 below the load limit, so the
     * capacity becomes 262144.
     */
    init { while (tableCapacity * 0.65 < maximumCells) tableCapacity *= 2 }
    /**
     * Every array below is a column indexed by the same slot, and its bytes are read back unsigned
     * with "and 0xff".
     */
    private var keys = LongArray(tableCapacity) { EMPTY_KEY }
    private var geometryConfidence = ByteArray(tableCapacity)
    private var directionBins = ShortArray(tableCapacity)
    private var bestDistance = ByteArray(tableCapacity) { 255.toByte() }
    private var bestInspectionDistance = ByteArray(tableCapacity) { 255.toByte() }
    private var observationCount = ByteArray(tableCapacity)
    /**
     * A value of 0 means no direction evidence yet, so apply stamps the slot only once.
     */
    private var firstEvidenceNs = LongArray(tableCapacity)
    /**
     * The FIFO and the per-frame index hold the same updates, so every removal must touch both.
     */
    private val pending = ArrayDeque<PendingCoverage>()
    private val pendingByFrame = linkedMapOf<String, MutableList<PendingCoverage>>()
    private var latestTimestampNs = 0L
    private var cellCount = 0
    private var exhausted = false
    private var droppedPending = 0L
    private var rejectedConfidence = 0L
    private var acceptedGeometry = 0L
    private var poseSegment = 0
    private var pitchMeters = pitchMeters
    private var inferredMedian: Float? = null
    private var source = CoverageDepthSource.NONE
    private val sourceEpochs = mutableListOf<CoverageSourceEpoch>()
    private var scaleClass = classForPitch(this.pitchMeters)

    fun configurePitch(medianDistanceMeters: Float) {
        // Keys are cell indices scaled by the pitch, so changing it after any cell exists would
        // misplace them; restartForPoseDiscontinuity resets cellCount so it can be set again.
        if (cellCount > 0) return
        inferredMedian = medianDistanceMeters
        // For example, a median of 2 m gives 0.02 m cells and the "near" class.
        pitchMeters = when {
            medianDistanceMeters < 0.6f -> 0.005f
            medianDistanceMeters < 3f -> 0.02f
            medianDistanceMeters < 12f -> 0.05f
            else -> 0.15f
        }
        scaleClass = classForPitch(pitchMeters)
    }

    fun observeGeometry(depth: CoverageDepthObservation) {
        latestTimestampNs = max(latestTimestampNs, depth.timestampNs)
        // An epoch is recorded only when the source differs from the previous one.
        if (depth.source != source) sourceEpochs += CoverageSourceEpoch(depth.source, depth.timestampNs)
        source = depth.source
        rejectedConfidence += depth.rejectedConfidenceSamples
        depth.samples.forEach { sample ->
            if (sample.confidence < MIN_CONFIDENCE) {
                rejectedConfidence += 1
                return@forEach
            }
            // A null slot means the cell cap was hit, so the sample is skipped and not counted as
            // accepted.
            val index = cell(key(sample.x, sample.y, sample.z)) ?: return@forEach
            acceptedGeometry += 1
            // Confidence is quantised to 0..255 and only ever raised, so 0.8 stores 204 unless a
            // higher value is already there.
            geometryConfidence[index] = max(
                geometryConfidence[index].toInt() and 0xff,
                (sample.confidence * 255f).toInt().coerceIn(0, 255),
            ).toByte()
            sample.cameraDistanceMeters?.let {
                bestInspectionDistance[index] = min(bestInspectionDistance[index].toInt() and 0xff, encodeDistance(it)).toByte()
            }
        }
    }

    /**
     * The camera position is read from indices 12..14, the translation of a column-major 4x4
     * matrix; only cells seen from an accepted frame gain direction bins.
     */
    fun observeAccepted(framePath: String, cameraToWorld: FloatArray, depth: CoverageDepthObservation, inRoot: Boolean) {
        val cameraX = cameraToWorld[12]
        val cameraY = cameraToWorld[13]
        val cameraZ = cameraToWorld[14]
        val updates = depth.samples.asSequence()
            .filter { it.confidence >= MIN_CONFIDENCE }
            .map { sample ->
                val rayDelta = floatArrayOf(cameraX - sample.x, cameraY - sample.y, cameraZ - sample.z)
                val rawDistance = sqrt(rayDelta[0] * rayDelta[0] + rayDelta[1] * rayDelta[1] + rayDelta[2] * rayDelta[2])
                // Grazing views count as farther away than they are.
                val cosine = sample.incidenceCosine?.coerceIn(0.25f, 1f) ?: 1f
                // A 2 m ray at cosine 0.5 is stored as 4 m, code 134; the clamp caps this stretch
                // at four times.
                PendingCoverage(framePath, key(sample.x, sample.y, sample.z), directionBin(rayDelta[0], rayDelta[1], rayDelta[2]), encodeDistance(rawDistance / max(cosine, 0.25f)))
            }.distinctBy { it.key to it.bin }.toList()
        if (inRoot) {
            updates.forEach { apply(it) }
        } else {
            updates.forEach { enqueue(it) }
        }
    }

    fun connectFrames(framePaths: Collection<String>) {
        // Paths are applied in sorted order, and paths with no queued updates are ignored.
        framePaths.sorted().forEach { framePath ->
            pendingByFrame.remove(framePath)?.forEach { update ->
                pending.remove(update)
                apply(update)
            }
        }
    }

    fun snapshot(): CoverageSnapshot {
        data class Aggregate(var confidence: Int = 0, var bins: Int = 0, var distance: Int = 255, var inspection: Int = 255, var count: Int = 0)
        // Fine cells are merged into 0.2 m summary cells.
        val sparseMap = sortedMapOf<Long, Aggregate>()
        // Occupied slots are visited in key order, so summaries do not depend on hash placement.
        keys.indices.filter { keys[it] != EMPTY_KEY }.sortedBy { keys[it] }.forEach { index ->
            val coordinates = unpack(keys[index])
            // Floor keeps negative cells correct: at a 0.05 m pitch, fine index -1 maps to summary
            // index -1, not 0.
            val outputKey = pack(
                floor(coordinates[0] * pitchMeters / CoverageSnapshot.SUMMARY_PITCH_METERS).toInt(),
                floor(coordinates[1] * pitchMeters / CoverageSnapshot.SUMMARY_PITCH_METERS).toInt(),
                floor(coordinates[2] * pitchMeters / CoverageSnapshot.SUMMARY_PITCH_METERS).toInt(),
            )
            val aggregate = sparseMap.getOrPut(outputKey) { Aggregate() }
            // Merging keeps the highest confidence, the union of bins and the smallest distances,
            // and sums counts with a cap at 255.
            aggregate.confidence = maxOf(aggregate.confidence, geometryConfidence[index].toInt() and 0xff)
            aggregate.bins = aggregate.bins or (directionBins[index].toInt() and 0xffff)
            aggregate.distance = min(aggregate.distance, bestDistance[index].toInt() and 0xff)
            aggregate.inspection = min(aggregate.inspection, bestInspectionDistance[index].toInt() and 0xff)
            aggregate.count = min(255, aggregate.count + (observationCount[index].toInt() and 0xff))
        }
        val summaries = sparseMap.entries.map { (key, value) ->
            val coordinates = unpack(key)
            CoverageCellSummary(
                coordinates[0], coordinates[1], coordinates[2], value.confidence,
                value.bins, value.distance.takeIf { it < 255 }?.let(::decodeDistance),
                value.inspection.takeIf { it < 255 }?.let(::decodeDistance), value.count,
            )
        }
        // Only cells with direction evidence are rendered, each at its voxel centre.
        val renders = keys.indices.filter { keys[it] != EMPTY_KEY && directionBins[it].toInt() != 0 }.map { index ->
            val coordinates = unpack(keys[index])
            val directions = Integer.bitCount(directionBins[index].toInt() and 0xffff)
            CoverageRenderCell(
                (coordinates[0] + 0.5f) * pitchMeters,
                (coordinates[1] + 0.5f) * pitchMeters,
                (coordinates[2] + 0.5f) * pitchMeters,
                decodeDistance(bestDistance[index].toInt() and 0xff),
                if (directions == 1) SINGLE_DIRECTION_COVERAGE else (directions / 5f).coerceAtMost(1f),
                ((latestTimestampNs - firstEvidenceNs[index]).coerceAtLeast(0) / 400_000_000f).coerceIn(0f, 1f),
            )
        }
        return CoverageSnapshot(
            cellPitchMeters = pitchMeters, scaleClass = scaleClass, inferredMedianDistanceMeters = inferredMedian, depthSource = source,
            inventoryCells = cellCount, evidenceCells = directionBins.count { it.toInt() != 0 },
            pendingBytes = pending.size * PENDING_BYTES, exhausted = exhausted, droppedPendingUpdates = droppedPending,
            confidenceRejectedSamples = rejectedConfidence, geometryAcceptedSamples = acceptedGeometry, cells = summaries,
            renderCells = renders,
        ).copy(depthSourceEpochs = sourceEpochs.toList(), poseSegment = poseSegment, frozenForPoseDiscontinuity = false)
    }

    /**
     * Cell data and queues are cleared, but the sample counters, source epochs, pitch and latest
     * timestamp carry over into the new pose segment.
     */
    fun restartForPoseDiscontinuity() {
        poseSegment += 1
        keys.fill(EMPTY_KEY)
        geometryConfidence.fill(0)
        directionBins.fill(0)
        bestDistance.fill(255.toByte())
        bestInspectionDistance.fill(255.toByte())
        observationCount.fill(0)
        firstEvidenceNs.fill(0)
        cellCount = 0
        exhausted = false
        pending.clear()
        pendingByFrame.clear()
    }

    private fun apply(update: PendingCoverage) {
        // Updates for cells that cannot be allocated are dropped without being counted.
        val index = cell(update.key) ?: return
        directionBins[index] = (directionBins[index].toInt() or update.bin).toShort()
        bestDistance[index] = min(bestDistance[index].toInt() and 0xff, update.distance).toByte()
        observationCount[index] = min(255, (observationCount[index].toInt() and 0xff) + 1).toByte()
        if (firstEvidenceNs[index] == 0L) firstEvidenceNs[index] = latestTimestampNs
    }

    /**
     * With the default 4 MiB budget, at most 174762 updates stay queued before the oldest are
     * removed.
     */
    private fun enqueue(update: PendingCoverage) {
        pending += update
        pendingByFrame.getOrPut(update.framePath) { mutableListOf() } += update
        // Oldest pending updates are dropped once the byte budget is exceeded.
        while (pending.size * PENDING_BYTES > maximumPendingBytes) {
            val removed = pending.removeFirst()
            pendingByFrame[removed.framePath]?.also { updates ->
                updates -= removed
                // Empty lists are removed so the index holds only frames with queued updates.
                if (updates.isEmpty()) pendingByFrame.remove(removed.framePath)
            }
            droppedPending += 1
        }
    }

    // Linear-probing lookup that inserts the key when absent; null once the table is full.
    private fun cell(key: Long): Int? {
        // Masking works because the capacity is a power of two, and mix spreads all three
        // coordinates into the low bits.
        var index = mix(key) and (tableCapacity - 1)
        repeat(tableCapacity) {
            when (keys[index]) {
                key -> return index
                EMPTY_KEY -> {
                    // The cap applies only to inserts, so existing cells are still found after the
                    // map is exhausted.
                    if (cellCount >= maximumCells) {
                        exhausted = true
                        return null
                    }
                    keys[index] = key
                    cellCount += 1
                    return index
                }
            }
            index = (index + 1) and (tableCapacity - 1)
        }
        exhausted = true
        return null
    }

    /**
     * Floor puts negative positions into the right cell: x = -0.01 at a 0.05 m pitch lands in cell
     * -1.
     */
    private fun key(x: Float, y: Float, z: Float) =
        pack(floor(x / pitchMeters).toInt(), floor(y / pitchMeters).toInt(), floor(z / pitchMeters).toInt())

    companion object {
        // Packed keys use only 63 bits and are never negative, so they can never collide with this
        // marker.
        private const val EMPTY_KEY = Long.MIN_VALUE
        const val MIN_CONFIDENCE = 0.5f
        const val SINGLE_DIRECTION_COVERAGE = 0.35f
        private const val PENDING_BYTES = 24
        private const val COORD_BITS = 21
        private const val COORD_MASK = (1L shl COORD_BITS) - 1L
        // The bias of 1048576 lets each axis hold indices -1048576..1048575, roughly ±5.2 km at a
        // 0.005 m pitch; larger indices wrap under the mask.
        private const val COORD_BIAS = 1 shl (COORD_BITS - 1)
        // Exact float matching works because configurePitch only assigns these literals; any other
        // constructor pitch reports "far".
        private fun classForPitch(pitch: Float) = when (pitch) {
            0.005f -> "object-close"
            0.02f -> "near"
            0.05f -> "room"
            else -> "far"
        }
        private fun pack(x: Int, y: Int, z: Int): Long =
            (((x + COORD_BIAS).toLong() and COORD_MASK) shl (COORD_BITS * 2)) or
                (((y + COORD_BIAS).toLong() and COORD_MASK) shl COORD_BITS) or
                ((z + COORD_BIAS).toLong() and COORD_MASK)
        private fun unpack(value: Long) = intArrayOf(
            ((value ushr (COORD_BITS * 2)) and COORD_MASK).toInt() - COORD_BIAS,
            ((value ushr COORD_BITS) and COORD_MASK).toInt() - COORD_BIAS,
            (value and COORD_MASK).toInt() - COORD_BIAS,
        )
        // The shift-and-multiply rounds make every output bit depend on all the input bits before
        // truncation to Int.
        private fun mix(value: Long): Int {
            var mixed = value
            mixed = mixed xor (mixed ushr 33)
            mixed *= -0xae502812aa7333L
            mixed = mixed xor (mixed ushr 33)
            mixed *= -0x3b314601e57a13adL
            mixed = mixed xor (mixed ushr 33)
            return mixed.toInt()
        }
        // Logarithmic distance code in 0..254; 255 marks "no distance".
        private fun encodeDistance(value: Float) = (ln(max(0f, value) + 1.0) / ln(21.0) * 254.0).toInt().coerceIn(0, 254)
        private fun decodeDistance(value: Int) = (21.0.pow(value / 254.0) - 1.0).toFloat()
        // Octahedral mapping of the view direction onto one of 16 bits.
        private fun directionBin(x: Float, y: Float, z: Float): Int {
            // L1 normalisation projects the direction onto an octahedron whose upper half fills
            // the unit square.
            val magnitude = max(1e-6f, abs(x) + abs(y) + abs(z))
            var nx = x / magnitude
            var ny = y / magnitude
            // The lower hemisphere is folded into the square's corners, so (0,0,1) lands in bit 10
            // and (0,0,-1) in bit 15.
            if (z < 0) {
                val originalX = nx
                nx = (1f - abs(ny)) * if (nx < 0f) -1f else 1f
                ny = (1f - abs(originalX)) * if (ny < 0f) -1f else 1f
            }
            // A 4x4 grid gives 16 bins; bit 15 makes the short negative, which is why readers mask
            // with 0xffff.
            val gridX = floor((nx + 1f) * 2f).toInt().coerceIn(0, 3)
            val gridY = floor((ny + 1f) * 2f).toInt().coerceIn(0, 3)
            return 1 shl (gridY * 4 + gridX)
        }
    }
}

fun targetForegroundSamples(
    samples: List<CoverageDepthSample>,
    mode: CaptureTargetMode,
): List<CoverageDepthSample> {
    // Outside scene mode, samples near the 20th-percentile distance are kept: with ten distances
    // whose third smallest is 0.8 m, a small object keeps samples up to 1.15 m.
    if (mode != CaptureTargetMode.SCENE && samples.isNotEmpty()) {
        val distances = samples.mapNotNull { it.cameraDistanceMeters }.sorted()
        if (distances.isNotEmpty()) {
            val index = (distances.size * 0.2f).toInt().coerceIn(0, distances.lastIndex)
            val margin = if (mode == CaptureTargetMode.SMALL_OBJECT) 0.35f else 1.25f
            return samples.filter {
                (it.cameraDistanceMeters ?: Float.MAX_VALUE) <= distances[index] + margin
            }
        }
    }
    return samples
}

/**
 * Projected voxel size is pitch times focal length over distance: at a 0.02 m pitch, a focal
 * length of 1000 px, 1 m best and 2 m current, the result is min(20, 13) = 13 px.
 */
fun coverageSpritePixels(
    pitch: Float,
    focalPixels: Float,
    bestDistance: Float,
    currentDistance: Float,
    overlap: Float = 1.3f,
): Float =
    min(
        pitch * focalPixels / max(bestDistance, 0.001f),
        overlap * pitch * focalPixels / max(currentDistance, 0.001f),
    )

/**
 * At a 2 m depth and 0.02 m pitch, the tolerance is 0.04 + 0.03 = 0.07 m.
 */
fun coverageOcclusionTolerance(liveDepth: Float, pitch: Float): Float =
    2f * pitch + 0.015f * liveDepth

/**
 * Low confidence or a non-positive depth counts as occluded; otherwise a point at 2.1 m against a
 * 2 m depth with a 0.02 m pitch is occluded, since it lies beyond 2.07 m.
 */
fun coverageOccluded(
    pointDistance: Float,
    liveDepth: Float,
    pitch: Float,
    confidence: Float,
): Boolean = confidence < 0.5f || liveDepth <= 0f ||
    pointDistance > liveDepth + coverageOcclusionTolerance(liveDepth, pitch)
