/*
 * Judges whether each camera frame still overlaps earlier accepted frames, using ORB features and
 * two-view geometry from OpenCV, and keeps a graph of accepted frames split into connected
 * components. observe extracts features from a frame and compares them with up to three recent
 * accepted frames plus a recovery anchor. It turns the best edge into a raw state and passes it
 * through the state machine to get the displayed snapshot, then parks the features, diagnostic and
 * edges under the frame timestamp. accept must then be called with the same timestamp to add the
 * frame as a node, which assigns or merges components. The largest component is the root, which
 * drives reconnection, the recovery anchor and capture readiness, and reset releases every
 * descriptor Mat still held.
 */
package dev.zenmevan.capture

import kotlin.math.acos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt
import org.opencv.android.OpenCVLoader
import org.opencv.calib3d.Calib3d
import org.opencv.core.CvType
import org.opencv.core.DMatch
import org.opencv.core.KeyPoint
import org.opencv.core.Mat
import org.opencv.core.MatOfByte
import org.opencv.core.MatOfDMatch
import org.opencv.core.MatOfKeyPoint
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Size
import org.opencv.features2d.DescriptorMatcher
import org.opencv.features2d.ORB
import org.opencv.imgcodecs.Imgcodecs
import org.opencv.imgproc.Imgproc

internal class OverlapTracker {
    private val openCvReady = OpenCVLoader.initLocal()
    /**
     * Construction throws IllegalStateException when the native OpenCV library cannot be loaded,
     * so no instance exists without a working OpenCV.
     */
    init { check(openCvReady) { "OpenCV initialization failed" } }
    /**
     * Positional ORB settings: up to 400 features, pyramid scale 1.2 over 6 levels, edge threshold
     * 31, first level 0, WTA_K 2, Harris scoring, patch size 31 and FAST threshold 20. WTA_K 2
     * yields binary descriptors, which is why the matcher below uses Hamming distance.
     */
    private val orb = ORB.create(400, 1.2f, 6, 31, 0, 2, ORB.HARRIS_SCORE, 31, 20)
    private val matcher: DescriptorMatcher = DescriptorMatcher.create(DescriptorMatcher.BRUTEFORCE_HAMMING)
    private val nodes = mutableListOf<OverlapNode>()
    /**
     * Maps frame timestamp to its extracted features (null when the frame was skipped) and
     * diagnostic, filled by observe and consumed by accept. Insertion order makes keys.first() the
     * oldest entry, which is evicted once more than 4 are held, and its descriptors are released
     * at that point.
     */
    private val pending = LinkedHashMap<Long, Pair<OverlapFeatures?, OverlapDiagnostic>>()
    /**
     * Candidate edges computed by observe for each timestamp, read by accept to merge components;
     * capped at 4 entries in the same way as pending.
     */
    private val pendingEdges = LinkedHashMap<Long, List<OverlapEdge>>()
    /**
     * Replaced by a fresh instance in reset, so lost and recovered episode counts start over.
     */
    private var machine = OverlapStateMachine()
    private var sequence = 0L
    /**
     * Component id handed to the next frame that cannot join an existing component; the first node
     * of an empty graph always gets 0 instead. reset leaves this counter and sequence unchanged.
     */
    private var nextComponent = 1
    /**
     * Newest root-component node, picked when the displayed state turns LOST; it stays eligible
     * for comparison while LOST and is cleared on RECONNECTED or reset.
     */
    private var recoveryAnchor: OverlapNode? = null
    /**
     * Last snapshot produced; returned by snapshot() and by accept when there is nothing to
     * commit.
     */
    private var latest = OverlapSnapshot(OverlapState.STARTING, message(OverlapState.STARTING))

    /**
     * Occupied-cell gates passed to classifyOverlapEdge; setSceneScale overrides them and reset
     * restores these defaults.
     */
    private var strongOccupiedCells = STRONG_OCCUPIED_CELLS
    private var usableOccupiedCells = USABLE_OCCUPIED_CELLS

    /**
     * Only changes the gates used by later compare calls; already computed edges and nodes keep
     * their classes. object_scale in the telemetry is true when the median distance is below
     * OBJECT_SCALE_METERS.
     */
    fun setSceneScale(medianDistanceMeters: Float) {
        val (strong, usable) = occupiedCellGates(medianDistanceMeters)
        strongOccupiedCells = strong
        usableOccupiedCells = usable
        CaptureTelemetry.record("overlap_scene_scale") {
            put("median_distance_m", medianDistanceMeters)
            put("object_scale", medianDistanceMeters < OBJECT_SCALE_METERS)
            put("strong_occupied_cells", strongOccupiedCells)
            put("usable_occupied_cells", usableOccupiedCells)
        }
    }

    /**
     * Returns the displayed state for this frame without adding it to the graph. Each call bumps
     * sequence and leaves a pending entry keyed by timestamp, so two frames sharing a timestamp
     * overwrite each other.
     */
    fun observe(observation: FrameObservation): OverlapSnapshot {
        val receivedNs = System.nanoTime()
        sequence += 1
        // acquiredMonotonicNs is compared against System.nanoTime(), so it has to come from that
        // same monotonic clock; a value of 0 or less means unknown and gives 0 latency, and the
        // clamp to 0 keeps an acquisition stamped after receipt from going negative.
        val queueLatencyNs = if (observation.acquiredMonotonicNs > 0) {
            max(0L, receivedNs - observation.acquiredMonotonicNs)
        } else 0L
        // For example, 250_000_000 ns becomes 250.0 ms.
        val queueLatencyMs = queueLatencyNs / 1_000_000f
        // Without valid tracking no features are extracted and the state machine is not updated;
        // the pending entry has null features, so a later accept returns without adding a node.
        if (!observation.tracking) {
            val diagnostic = OverlapDiagnostic(
                sequence, observation.timestampNs, OverlapState.UNKNOWN, OverlapState.UNKNOWN,
                OverlapEdge(null, OverlapEdgeClass.UNKNOWN, reason = "tracking_invalid"),
                (System.nanoTime() - receivedNs) / 1_000_000f,
                queueLatencyMs = queueLatencyMs,
                endToEndLatencyMs = if (observation.acquiredMonotonicNs > 0) {
                    max(System.nanoTime() - observation.acquiredMonotonicNs, 0L) / 1_000_000f
                } else 0f
            )
            latest = OverlapSnapshot(
                OverlapState.UNKNOWN, message(OverlapState.UNKNOWN), diagnostic = diagnostic, readiness = readiness(),
            )
            pending[observation.timestampNs] = Pair(null, diagnostic)
            // Evicts the oldest pending entries beyond 4 and releases their descriptors, since
            // nothing else holds them once they drop out of the map.
            while (pending.size > 4) pending.remove(pending.keys.first())?.first?.descriptors?.release()
            return latest
        }
        // Frames that waited more than one second are not analysed; for example 1.2 s of queue
        // latency reports UNKNOWN with reason estimator_stale.
        if (queueLatencyNs > 1_000_000_000L) {
            val raw = OverlapEdge(null, OverlapEdgeClass.UNKNOWN, reason = "estimator_stale")
            val diagnostic = OverlapDiagnostic(
                sequence, observation.timestampNs, OverlapState.UNKNOWN, OverlapState.UNKNOWN, raw,
                0f, queueLatencyMs = queueLatencyMs, endToEndLatencyMs = queueLatencyMs,
            )
            latest = OverlapSnapshot(
                OverlapState.UNKNOWN, message(OverlapState.UNKNOWN), true, diagnostic, readiness(),
            )
            pending[observation.timestampNs] = Pair(null, diagnostic)
            while (pending.size > 4) pending.remove(pending.keys.first())?.first?.descriptors?.release()
            return latest
        }
        // Returns null when the frame has no usable luma or JPEG data, which leads to no
        // comparisons below.
        val features = extract(observation)
        // Up to three newest accepted nodes whose timestamps are within 10 s before this frame,
        // newest first; nodes are kept in acceptance order, so asReversed() visits the latest
        // first.
        val immediate = nodes.asReversed().asSequence()
            .filter { observation.timestampNs - it.features.timestampNs <= 10_000_000_000L }.take(3).toList()
        // The anchor is kept while the displayed state is LOST whatever its age, and otherwise
        // only while it is at most 30 s older than this frame.
        val anchor = recoveryAnchor?.takeIf {
            machine.getState() == OverlapState.LOST || observation.timestampNs - it.features.timestampNs <= 30_000_000_000L
        }
        // The anchor is appended only when it is not already one of the immediate nodes, so no
        // node is compared twice.
        val eligible = if (anchor != null && immediate.none { it.imagePath == anchor.imagePath }) {
            immediate + anchor
        } else immediate
        // Frames with fewer than 40 keypoints produce no edges at all, even when nodes are
        // eligible.
        val edges = if (features == null || features.keypoints.size < 40) emptyList() else eligible.map { compare(features, it) }
        // maxByOrNull keeps the first of equally ranked edges, so ties go to the newest node and
        // the anchor wins only when strictly better. With no edges the reason is first_frame for
        // an empty graph, and insufficient_features otherwise, which also covers the case where no
        // node was within the time windows.
        val raw = edges.maxByOrNull { rank(it.classification) }
            ?: OverlapEdge(
                null, OverlapEdgeClass.UNKNOWN,
                reason = if (nodes.isEmpty()) "first_frame" else "insufficient_features",
            )
        val rawState = when (raw.classification) {
            OverlapEdgeClass.STRONG -> OverlapState.GOOD
            OverlapEdgeClass.USABLE -> OverlapState.MARGINAL
            OverlapEdgeClass.WEAK -> OverlapState.LOST
            // UNKNOWN maps to STARTING only until the first node is accepted.
            OverlapEdgeClass.UNKNOWN -> if (nodes.isEmpty()) OverlapState.STARTING else OverlapState.UNKNOWN
        }
        // Null when the graph is empty; in that case no edges exist either, so rejoinsRoot below
        // is false.
        val root = rootComponent()
        // True when any STRONG or USABLE edge reaches a node in the largest component, not just
        // the best edge.
        val rejoinsRoot = edges.filter {
            it.classification == OverlapEdgeClass.STRONG || it.classification == OverlapEdgeClass.USABLE
        }.any { edge -> nodes.firstOrNull { it.imagePath == edge.referencePath }?.component == root }
        // The last argument is true only when an anchor exists and one of its edges is STRONG or
        // USABLE, giving the state machine a separate signal for reconnecting to the anchor.
        val displayed = machine.update(
            rawState, observation.timestampNs, rejoinsRoot,
            anchor != null && edges.any {
                (it.classification == OverlapEdgeClass.STRONG || it.classification == OverlapEdgeClass.USABLE) &&
                    it.referencePath == anchor.imagePath
            },
        )
        // Picks the newest root node as anchor only when none is active, so a LOST streak keeps
        // the first anchor it chose.
        if (displayed == OverlapState.LOST && anchor == null) {
            recoveryAnchor = nodes.asReversed().firstOrNull { it.component == root }
        }
        if (displayed == OverlapState.RECONNECTED) recoveryAnchor = null

        val finishedNs = System.nanoTime()
        val diagnostic = OverlapDiagnostic(
            sequence, observation.timestampNs, rawState, displayed, raw,
            (finishedNs - receivedNs) / 1_000_000f,
            queueLatencyMs = queueLatencyMs,
            endToEndLatencyMs = if (observation.acquiredMonotonicNs > 0) {
                (finishedNs - observation.acquiredMonotonicNs) / 1_000_000f
            } else 0f,
        )
        // Parked for accept; edges are kept even when empty, so accept can tell an observed frame
        // with no comparisons from one never observed.
        pending[observation.timestampNs] = Pair(features, diagnostic)
        pendingEdges[observation.timestampNs] = edges
        while (pending.size > 4) pending.remove(pending.keys.first())?.first?.descriptors?.release()
        // pendingEdges holds no native memory, so eviction here only drops the list.
        while (pendingEdges.size > 4) pendingEdges.remove(pendingEdges.keys.first())
        // The snapshot is flagged when the frame waited more than 500 ms, even though it was still
        // analysed.
        latest = OverlapSnapshot(
            displayed, message(displayed), queueLatencyNs > 500_000_000L, diagnostic, readiness(),
        )
        CaptureTelemetry.record("overlap") {
            put("sequence", sequence)
            put("raw", rawState.name.lowercase())
            put("displayed", displayed.name.lowercase())
            put("edge_class", raw.classification.name.lowercase())
            raw.unguardedClassification?.let { put("unguarded_class", it.name.lowercase()) }
            raw.reason?.let { put("reason", it) }
            put("reference", raw.referencePath)
            put("inliers", raw.inliers)
            put("inlier_ratio", raw.inlierRatio)
            put("occupied_cells", raw.occupiedCells)
            put("h_span", raw.horizontalSpan)
            put("v_span", raw.verticalSpan)
            put("median_hamming", raw.medianHamming)
            put("nodes", nodes.size)
            put("eligible", eligible.size)
            put("edges", edges.size)
            put("anchor", anchor?.imagePath)
            put("anchor_component", anchor?.component ?: -1)
            put("rejoins_root", rejoinsRoot)
            put("keypoints", features?.keypoints?.size ?: -1)
            put("estimator_image", features?.let { "${it.width}x${it.height}" })
            put("estimator_fx", features?.fx ?: -1.0)
            put("estimator_cx", features?.cx ?: -1.0)
            put("processing_ms", diagnostic.processingMs)
            put("queue_latency_ms", diagnostic.queueLatencyMs)
        }
        return latest
    }

    /**
     * Commits a frame previously passed to observe into the graph. Returns latest unchanged when
     * the timestamp was never observed, was evicted after four newer frames, or had no features
     * because tracking was invalid, the frame was stale or extraction failed.
     */
    fun accept(observation: FrameObservation): OverlapSnapshot {
        val extracted = pending.remove(observation.timestampNs) ?: return latest
        // Removed before the null-features check so that skipped frames also clear their edge
        // list.
        val edges = pendingEdges.remove(observation.timestampNs).orEmpty()
        // When features are null the pending entry is already removed, and there is no Mat to
        // release.
        val features = extracted.first ?: return latest
        val best = extracted.second.bestEdge
        val reference = nodes.firstOrNull { it.imagePath == best.referencePath }
        // The frame joins its best reference's component when that edge is STRONG or USABLE and
        // the reference is still a node; otherwise the first node gets 0 and any later one opens a
        // fresh component.
        var component = if (best.classification in setOf(OverlapEdgeClass.STRONG, OverlapEdgeClass.USABLE) && reference != null) {
            reference.component
        } else if (nodes.isEmpty()) 0 else {
            nextComponent++
        }
        // Components of every STRONG or USABLE reference, not only the best one, so one frame can
        // link several components.
        val strongRefs = edges.filter {
            it.classification in setOf(OverlapEdgeClass.STRONG, OverlapEdgeClass.USABLE)
        }.mapNotNull { edge ->
            nodes.firstOrNull { it.imagePath == edge.referencePath }?.component
        }.toSet()
        // Merging relabels all linked components to the smallest id and overrides the choice
        // above; for example, edges into components 2 and 5 relabel every node in 5 to 2, and the
        // new node also gets 2.
        if (strongRefs.isNotEmpty()) {
            component = strongRefs.min()
            nodes.filter { it.component in strongRefs }.forEach { it.component = component }
        }
        // Without a path the name comes from the node count, for example the thirteenth node
        // becomes images/frame_000012.jpg. Paths act as node identity in every lookup, so a
        // repeated path resolves to the first node holding it.
        val imagePath = observation.imagePath
            ?: "images/frame_${nodes.size.toString().padStart(6, '0')}.jpg"
        // The node now owns the feature descriptors; they are released only by reset, since the
        // pending entry was already removed.
        nodes.add(
            OverlapNode(imagePath, extracted.second.sequence, features, component, best),
        )
        // The displayed state from observe is kept; only the diagnostic gains the component and
        // path, and readiness and the component map are recomputed.
        latest = latest.copy(
            diagnostic = extracted.second.copy(graphComponent = component, imagePath = imagePath),
            readiness = readiness(),
            graphComponents = graphComponents(),
        )
        return latest
    }

    fun snapshot(): OverlapSnapshot = latest
    /**
     * The root is the component with the most nodes, ties going to the smaller id; for example
     * counts {0: 4, 3: 4, 1: 2} give 0.
     */
    private fun rootComponent(): Int? = nodes.groupingBy { it.component }.eachCount()
        .entries.minWithOrNull(compareByDescending<Map.Entry<Int, Int>> { it.value }.thenBy { it.key })?.key

    /**
     * Paths come back in acceptance order because the linked set keeps insertion order; an empty
     * graph gives an empty set.
     */
    fun rootPaths(): Set<String> {
        val root = rootComponent() ?: return emptySet()
        return nodes.filter { it.component == root }.mapTo(linkedSetOf()) { it.imagePath }
    }

    /**
     * Sorted by path so the resulting map iterates in a stable order.
     */
    private fun graphComponents(): Map<String, Int> =
        nodes.sortedBy { it.imagePath }.associate { it.imagePath to it.component }

    fun retainedNodes(): Int = nodes.size

    /**
     * Releases every descriptor Mat held by nodes and pending frames before clearing them;
     * pendingEdges holds none.
     */
    fun reset() {
        nodes.forEach { it.features.descriptors.release() }
        nodes.clear()
        pending.values.forEach { it.first?.descriptors?.release() }
        pending.clear()
        pendingEdges.clear()
        recoveryAnchor = null
        machine = OverlapStateMachine()
        // The new snapshot carries no diagnostic and default readiness until the next observe.
        latest = OverlapSnapshot(
            OverlapState.STARTING,
            message(OverlapState.STARTING),
        )
        strongOccupiedCells = STRONG_OCCUPIED_CELLS
        usableOccupiedCells = USABLE_OCCUPIED_CELLS
    }

    /**
     * Prefers the raw luma buffer when both dimensions are positive, copying it row by row into an
     * 8-bit single-channel Mat, so it must hold at least width times height bytes. Otherwise it
     * decodes the JPEG as grayscale, and it returns null when neither is present.
     */
    private fun extract(observation: FrameObservation): OverlapFeatures? {
        val source = observation.estimatorLuma?.takeIf {
            observation.estimatorLumaWidth > 0 &&
                observation.estimatorLumaHeight > 0
        }?.let { luma ->
            Mat(
                observation.estimatorLumaHeight,
                observation.estimatorLumaWidth,
                CvType.CV_8UC1,
            ).apply { put(0, 0, luma) }
        } ?: observation.estimatorJpeg?.let { bytes ->
            val encoded = MatOfByte(*bytes)
            // imdecode yields an empty Mat for undecodable bytes, which the empty() check below
            // turns into null.
            Imgcodecs.imdecode(encoded, Imgcodecs.IMREAD_GRAYSCALE).also { encoded.release() }
        } ?: return null
        if (source.empty()) return null
        // Fits the image inside 320x180 without ever upscaling: 640x480 gives min(0.5, 0.375, 1) =
        // 0.375 and a 240x180 result, while 1920x1080 gives 1/6 and 320x180.
        val scale = min(320.0 / source.cols(), min(180.0 / source.rows(), 1.0))
        val width = max(1, (source.cols() * scale).toInt())
        val height = max(1, (source.rows() * scale).toInt())
        val resized = Mat()
        Imgproc.resize(source, resized, Size(width.toDouble(), height.toDouble()))
        source.release()
        val enhanced = Mat()
        // Contrast-limited adaptive histogram equalisation (clip limit 2.0, 8x8 tiles) evens out
        // local contrast before detection.
        Imgproc.createCLAHE(2.0, Size(8.0, 8.0)).apply(resized, enhanced)
        val sourceKeypoints = MatOfKeyPoint()
        val unsorted = Mat()
        val mask = Mat()
        // An empty mask lets ORB search the whole image.
        orb.detectAndCompute(enhanced, mask, sourceKeypoints, unsorted)
        mask.release(); enhanced.release(); resized.release()
        val keypointList = sourceKeypoints.toList()
        // Keypoints are ordered by response, then y, then x, so the same frame always yields the
        // same order, capped at 400.
        val selection = keypointList.withIndex()
            .sortedWith(compareByDescending<IndexedValue<KeyPoint>> { it.value.response }
                .thenBy { it.value.pt.y }.thenBy { it.value.pt.x })
            .take(400)
        // Descriptor rows are copied in the new keypoint order, so keypoints[i] always pairs with
        // descriptor row i, which compare relies on when it indexes keypoints by match indices.
        val selected = Mat(selection.size, unsorted.cols(), unsorted.type())
        selection.forEachIndexed { resultRow, item -> unsorted.row(item.index).copyTo(selected.row(resultRow)) }
        unsorted.release(); sourceKeypoints.release()

        // Intrinsics are scaled separately along x and y to the estimator image size.
        val xScale = width.toDouble() / max(1, observation.imageWidth)
        // For example, a 1920x1080 camera image reduced to 320x180 gives xScale = yScale = 1/6, so
        // fx 1500 becomes 250 and cx 960 becomes 160.
        val yScale = height.toDouble() / max(1, observation.imageHeight)
        return OverlapFeatures(
            observation.timestampNs,
            selection.map { it.value },
            selected,
            width,
            height,
            observation.fx * xScale,
            observation.fy * yScale,
            observation.cx * xScale,
            observation.cy * yScale,
            observation.cameraToWorld.copyOf(),
        )
    }

    /**
     * Grades how well the candidate overlaps one node by using cross-checked ratio-test matches,
     * RANSAC geometry and inlier spread across the image, then downgrades the grade when the
     * recovered rotation disagrees with the tracked camera poses.
     */
    private fun compare(candidate: OverlapFeatures, reference: OverlapNode): OverlapEdge {
        if (candidate.descriptors.empty() || reference.features.descriptors.empty()) {
            return OverlapEdge(
                reference.imagePath, OverlapEdgeClass.UNKNOWN,
            )
        }
        val forwardRaw = ArrayList<MatOfDMatch>(); val reverseRaw = ArrayList<MatOfDMatch>()
        // Two nearest neighbours are taken in each direction, so the ratio test can run on both
        // sides.
        matcher.knnMatch(candidate.descriptors, reference.features.descriptors, forwardRaw, 2)
        matcher.knnMatch(reference.features.descriptors, candidate.descriptors, reverseRaw, 2)
        // Lowe's ratio test: the best match survives only if its distance is at most 0.75 of the
        // second best, so distances 30 and 40 pass while 31 and 40 fail.
        fun ratioMatch(raw: MatOfDMatch): DMatch? = raw.toArray()
            .takeIf { it.size >= 2 && it[0].distance <= 0.75f * it[1].distance }?.get(0)
        val forward = forwardRaw.mapNotNull(::ratioMatch)
        // Keyed by the reference descriptor index, so the forward match's trainIdx can be looked
        // up directly.
        val reverse = reverseRaw.mapNotNull(::ratioMatch).associate { it.queryIdx to it.trainIdx }
        // Keeps only pairs that choose each other in both directions.
        val mutual = forward.filter { reverse[it.trainIdx] == it.queryIdx }
        forwardRaw.forEach(MatOfDMatch::release); reverseRaw.forEach(MatOfDMatch::release)
        // Fewer than 8 mutual matches is graded WEAK without attempting any geometry.
        if (mutual.size < 8) return OverlapEdge(
            reference.imagePath,
            OverlapEdgeClass.WEAK,
            reason = "too_few_matches",
        )

        val src = MatOfPoint2f(); val dst = MatOfPoint2f()
        src.fromList(mutual.map { candidate.keypoints[it.queryIdx].pt })
        dst.fromList(mutual.map { reference.features.keypoints[it.trainIdx].pt })
        val finalMask = Mat()
        // Essential matrix when intrinsics are known, fundamental matrix otherwise;
        // the fundamental matrix also supplies the inlier mask.
        val calibration = Mat.eye(3, 3, CvType.CV_64F)
        val essential = if (candidate.fx > 0 && candidate.fy > 0) {
            calibration.put(0, 0, candidate.fx)
            calibration.put(1, 1, candidate.fy)
            calibration.put(0, 2, candidate.cx)
            calibration.put(1, 2, candidate.cy)
            // RANSAC with 99.9 % confidence, a 1.5 px threshold and at most 1000 iterations.
            Calib3d.findEssentialMat(
                src,
                dst,
                calibration,
                Calib3d.RANSAC,
                0.999,
                1.5,
                1_000,
            )
        } else Calib3d.findFundamentalMat(src, dst, Calib3d.RANSAC, 1.5, 0.999, finalMask)
        if (candidate.fx > 0 && candidate.fy > 0) {
            // Run only to fill finalMask with inliers for recoverPose; the fundamental matrix
            // itself is discarded.
            Calib3d.findFundamentalMat(src, dst, Calib3d.RANSAC, 1.5, 0.999, finalMask).release()
        }

        val rotationOpenCv = Mat(); val translationOpenCv = Mat()
        // The pose is considered recovered only with a non-empty essential matrix, positive fx and
        // at least 8 points passing recoverPose. findEssentialMat can stack several 3x3 solutions,
        // so only the first three rows are used. In the fundamental branch the fx check is false,
        // and any exception counts as not recovered.
        val poseRecovered = try {
            !essential.empty() && essential.rows() >= 3 && candidate.fx > 0 &&
                run {
                    val poseEssential = if (essential.rows() == 3) essential else essential.rowRange(0, 3)
                    // recoverPose reads finalMask as its input inliers and can narrow it to the
                    // points that pass its cheirality check, so the inlier count below may reflect
                    // that check.
                    val inliers = Calib3d.recoverPose(
                        poseEssential,
                        src,
                        dst,
                        rotationOpenCv,
                        translationOpenCv,
                        candidate.fx,
                        Point(candidate.cx, candidate.cy),
                        finalMask,
                    )
                    if (poseEssential !== essential) poseEssential.release(); inliers >= 8
                }
        } catch (error: Throwable) { false }

        // Read before release, since the emptiness check must come after the Mat is freed.
        val essentialEmpty = essential.empty()
        val mask = finalMask
        essential.release(); calibration.release()
        src.release(); dst.release()
        if (essentialEmpty) {
            mask.release()
            return OverlapEdge(
                reference.imagePath,
                OverlapEdgeClass.UNKNOWN,
                reason = "geometric_estimation_failed",
            )
        }
        // Bounds-checked because the mask can have fewer rows than there are matches, for example
        // when estimation left it empty, which then yields no inliers.
        val inlierIndices = mutual.indices.filter { it < mask.rows() && mask.get(it, 0)[0] != 0.0 }
        mask.release()
        val keypoints = inlierIndices.map { candidate.keypoints[mutual[it].queryIdx].pt }
        val referenceKeypoints = inlierIndices.map {
            reference.features.keypoints[mutual[it].trainIdx].pt
        }
        // The smaller of the two coverages is used, so inliers must be spread out in both images,
        // not just one.
        val occupiedCells = min(
            cells(
                keypoints,
                candidate.width,
                candidate.height,
            ),
            cells(
                referenceKeypoints, reference.features.width, reference.features.height,
            ),
        )
        // Spans are fractions of the image size; for example inlier x values from 40 to 280 in a
        // 320-wide image give 0.75.
        val horizontalSpan = span(keypoints.map { it.x }, candidate.width)
        val verticalSpan = span(keypoints.map { it.y }, candidate.height)
        // mutual has at least 8 entries here, so this cannot divide by zero; 30 inliers out of 40
        // matches give 0.75.
        val inlierRatio = inlierIndices.size.toFloat() / mutual.size
        val geometricClass = classifyOverlapEdge(
            inlierIndices.size,
            inlierRatio,
            occupiedCells,
            horizontalSpan,
            verticalSpan,
            strongOccupiedCells,
            usableOccupiedCells,
        )
        // Takes the upper median for even counts: distances [10, 20, 30, 40] give 30, and no
        // inliers gives 0.
        val medianHamming = inlierIndices.map { mutual[it].distance }.sorted()
            .let { if (it.isEmpty()) 0f else it[it.size / 2] }
        val poseAgreement = if (poseRecovered) {
            poseAgreement(
                candidate.cameraToWorld,
                reference.features.cameraToWorld,
                rotationOpenCv,
                translationOpenCv,
            )
        } else null
        rotationOpenCv.release()
        translationOpenCv.release()
        CaptureTelemetry.record("pose_guard") {
            put("reference", reference.imagePath)
            put("class", geometricClass.name.lowercase())
            put("inliers", inlierIndices.size)
            put("inlier_ratio", inlierRatio)
            put("pose_recovered", poseRecovered)
            put("rotation_opencv_deg", poseAgreement?.rotationOpenCvDegrees ?: -1.0)
            put("rotation_arcore_deg", poseAgreement?.rotationArCoreDegrees ?: -1.0)
            put("translation_opencv_deg", poseAgreement?.translationOpenCvDegrees ?: -1.0)
            put("translation_arcore_deg", poseAgreement?.translationArCoreDegrees ?: -1.0)
            put("baseline_m", poseAgreement?.baselineMeters ?: -1.0)
            put("would_reject", poseAgreement?.disagrees == true)
        }

        // Only a recovered pose that disagrees downgrades the edge to WEAK; the geometric class is
        // then kept as unguarded for telemetry, and a missing pose never causes rejection.
        val poseRejected = poseAgreement?.disagrees == true
        return OverlapEdge(
            reference.imagePath,
            if (poseRejected) OverlapEdgeClass.WEAK else geometricClass,
            inlierIndices.size,
            inlierRatio,
            occupiedCells,
            horizontalSpan,
            verticalSpan,
            medianHamming,
            if (poseRejected) "pose_inconsistent" else null,
            if (poseRejected) geometricClass else null,
        )
    }
    /**
     * Only rotationOpenCvDegrees decides disagreement, with more than 30 degrees rejecting; the
     * other fields feed telemetry alone.
     */
    private data class PoseAgreement(
        val rotationOpenCvDegrees: Double,
        val rotationArCoreDegrees: Double,
        val translationOpenCvDegrees: Double,
        val translationArCoreDegrees: Double,
        val baselineMeters: Double,
    ) { val disagrees: Boolean get() = rotationOpenCvDegrees > 30.0 }

    /**
     * Compares the relative pose recovered from the images with the one implied by the two
     * camera-to-world matrices; returns null when the rotation is not 3x3.
     */
    private fun poseAgreement(candidate: FloatArray, reference: FloatArray, rotation: Mat, translation: Mat): PoseAgreement? {
        if (rotation.rows() != 3 || rotation.cols() != 3) return null
        // Copies the 3x3 Mat row by row, so index 5 is row 1, column 2.
        val recoveredRotation = DoubleArray(9) { index ->
            rotation.get(index / 3, index % 3)[0]
        }
        val arCoreRotation = relativeRotationArCore(reference, candidate)
        val openCvRotation = relativeRotationOpenCv(reference, candidate)
        val rotationOpenCv = rotationDisagreementDegrees(recoveredRotation, openCvRotation)
        val rotationArCore = rotationDisagreementDegrees(recoveredRotation, arCoreRotation)
        return if (translation.rows() >= 3) {
            // World-space displacement of the candidate camera from the reference, read from
            // elements 12 to 14 of each matrix.
            val arCoreTranslation = doubleArrayOf(
                (candidate[12] - reference[12]).toDouble(),
                (candidate[13] - reference[13]).toDouble(),
                (candidate[14] - reference[14]).toDouble(),
            )
            // ARCore translation expressed in the reference camera's axes
            val rotatedTranslation = DoubleArray(3) { row ->
                (0..2).sumOf { column ->
                    reference[row * 4 + column] * arCoreTranslation[column]
                }
            }
            // Angle in degrees between the recovered and tracked translation directions, or -1
            // when the tracked baseline is under 1 cm or the recovered vector is near zero. When a
            // flip is requested, each tracked axis is first multiplied by CAMERA_AXIS_FLIP.
            fun angle(applyCameraFlip: Boolean): Double {
                var translated = rotatedTranslation
                val recoveredTranslation = DoubleArray(3) { row ->
                    translation.get(row, 0)[0]
                }
                val recoveredLength = sqrt(recoveredTranslation.sumOf { it * it })
                val arCoreLength = sqrt(translated.sumOf { it * it })
                if (arCoreLength < 0.01 || recoveredLength < 1.0e-6) return -1.0
                if (applyCameraFlip) translated = DoubleArray(3) { index ->
                    translated[index] * CAMERA_AXIS_FLIP[index]
                }
                val dot = (0..2).sumOf { index ->
                    recoveredTranslation[index] * translated[index]
                }
                // Clamping keeps rounding from pushing the cosine past ±1, where acos would return
                // NaN; a cosine of 0 gives 90 degrees.
                return Math.toDegrees(
                    acos((dot / (recoveredLength * arCoreLength)).coerceIn(-1.0, 1.0)),
                )
            }
            PoseAgreement(
                rotationOpenCv,
                rotationArCore,
                angle(applyCameraFlip = true),
                angle(applyCameraFlip = false),
                sqrt(rotatedTranslation.sumOf { it * it }),
            )
        } else {
            // Without a three-row translation, both angles are -1 and the baseline is 0, while the
            // rotation checks still apply.
            PoseAgreement(
                rotationOpenCv,
                rotationArCore,
                -1.0,
                -1.0,
                0.0,
            )
        }
    }

    // Number of distinct cells of an 8x6 grid that contain at least one point.
    private fun cells(points: List<Point>, width: Int, height: Int): Int =
        points.map { point ->
            Pair(
                (point.x / max(1, width) * 8).toInt().coerceIn(0, 7),
                (point.y / max(1, height) * 6).toInt().coerceIn(0, 5),
            )
        }.toSet().size
    /**
     * The spread of the values as a fraction of the extent; an empty list gives 0.
     */
    private fun span(values: List<Double>, extent: Int): Float =
        if (values.isEmpty()) 0f else ((values.max() - values.min()) / max(1, extent)).toFloat()
    /**
     * Orders classes for choosing the best edge in observe, with UNKNOWN lowest.
     */
    private fun rank(value: OverlapEdgeClass): Int = when (value) {
        OverlapEdgeClass.STRONG -> 3
        OverlapEdgeClass.USABLE -> 2
        OverlapEdgeClass.WEAK -> 1
        OverlapEdgeClass.UNKNOWN -> 0
    }
    /**
     * Under 5 nodes it returns default readiness with only a prompt. Otherwise readiness is LOST
     * when the state machine is LOST or the newest node sits outside the root. It is MARGINAL when
     * under 80 % of nodes are in the root or over 20 % of root nodes (excluding the first accepted
     * node) attached through a USABLE edge, and GOOD otherwise. For example, with 10 nodes, 9 in
     * the root including the first, and 2 of the other 8 USABLE, the fractions are 0.9 and 0.25,
     * giving MARGINAL.
     */
    private fun readiness(): ContinuityReadiness {
        if (nodes.size < 5) return ContinuityReadiness(
            message = "Capture more connected views"
        )
        val root = rootComponent()
        val connected = nodes.count { it.component == root }
        val connectedFraction = connected.toFloat() / nodes.size
        val usableFraction = nodes.drop(1).count {
            it.component == root && it.attachment.classification == OverlapEdgeClass.USABLE
        }.toFloat() / max(1, nodes.drop(1).count { it.component == root })
        val displayed = if (machine.getState() == OverlapState.LOST) OverlapState.LOST
        else if (nodes.last().component != root) OverlapState.LOST
        else if (connectedFraction < 0.8f || usableFraction > 0.2f) OverlapState.MARGINAL
        else OverlapState.GOOD
        return ContinuityReadiness(
            displayed,
            connectedFraction,
            machine.getLostEpisodes(),
            machine.getRecoveredEpisodes(),
            message(displayed),
        )
    }
    /**
     * Maps each state to its user-facing prompt; the when is exhaustive, so a new state will not
     * compile until it gets a message.
     */
    private fun message(state: OverlapState): String = when (state) {
        OverlapState.STARTING -> "Starting coverage check"
        OverlapState.GOOD -> "Good overlap — keep moving slowly"
        OverlapState.MARGINAL -> "Overlap getting weak — take smaller steps"
        OverlapState.LOST -> "Connection lost — point back toward the last good view"
        OverlapState.UNKNOWN -> "Coverage check unavailable — move slowly"
        OverlapState.RECONNECTED -> "Reconnected — continue slowly"
    }
}
