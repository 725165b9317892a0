/*
 * Keeps one capture session's state in memory under the object lock and saves it in the session
 * directory. That state covers frames, selection decisions, degraded modes, feedback timing,
 * overlap diagnostics, graph components and coverage. Several setters rewrite draft.json at once,
 * while others only change memory until the next draft write or checkpointDiagnostics. recover
 * rebuilds an instance from that draft. finish writes the full capture.json and a telemetry log,
 * then zips the directory into a sibling <sessionId>.zip. discard deletes both the archive and the
 * directory.
 */
package dev.zenmevan.capture

import android.os.Build
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * A fresh session uses the defaults, including a random session id. recover passes the saved lists
 * back in through the initial* parameters and sets recovered to true.
 */
class CapturePackage(
    val root: File,
    val strategy: CaptureStrategyProfile,
    val sessionId: String = UUID.randomUUID().toString(),
    initialFrames: List<CapturedFrame> = emptyList(),
    val recovered: Boolean = false,
    initialDecisions: List<CaptureDecision> = emptyList(),
    initialDegradedModes: List<String> = emptyList(),
    initialCoverage: CoverageSnapshot? = null,
    initialGraphComponents: Map<String, Int> = emptyMap(),
    initialCoverageOverride: String? = null,
    initialCoverageOverlayTransitions: List<CoverageOverlayTransition> = emptyList()
) {
    /**
     * The images directory is created as soon as the object is built, so nextImage can return a
     * path inside it before any frame exists.
     */
    val images = File(root, "images").apply { mkdirs() }
    private val frames = initialFrames.toMutableList()
    private var degradedModes = initialDegradedModes
    private val decisions = initialDecisions.toMutableList()
    private var feedbackPerformance: Map<String, FeedbackPerformance> = emptyMap()
    private var degradationRecords: List<FeedbackDegradation> = emptyList()
    private val overlapDiagnostics = mutableListOf<OverlapDiagnostic>()
    private var overlapReadiness = ContinuityReadiness()
    private var graphComponents = initialGraphComponents
    private var coverage = initialCoverage
    private var coverageOverride = initialCoverageOverride
    private val coverageOverlayTransitions = initialCoverageOverlayTransitions.toMutableList()

    /**
     * The name comes from the current frame count padded to six digits, so with 41 frames the
     * result is frame_000041.jpg. Calling this twice without add in between returns the same file.
     */
    @Synchronized
    fun nextImage(): File =
        File(images, "frame_${frames.size.toString().padStart(6, '0')}.jpg")

    @Synchronized
    fun add(frame: CapturedFrame) {
        frames += frame
        // The draft is rewritten after every frame, so an interrupted session still lists each
        // image added so far.
        writeDraftManifest()
    }
    @Synchronized
    fun count() = frames.size
    @Synchronized
    fun lastFrame() = frames.lastOrNull()
    @Synchronized
    fun coverageSnapshot(): CoverageSnapshot? = coverage

    @Synchronized
    fun setDegradedModes(values: List<String>) {
        // The stored list is deduplicated, and the draft is rewritten only when the incoming list
        // differs from the stored one.
        if (values != degradedModes) { degradedModes = values.distinct(); writeDraftManifest() }
    }

    @Synchronized
    fun addDecision(value: CaptureDecision) { decisions += value }

    @Synchronized
    fun setFeedbackPerformance(values: Map<String, FeedbackPerformance>) {
        feedbackPerformance = values
    }

    @Synchronized
    fun setDegradationRecords(values: List<FeedbackDegradation>) { degradationRecords = values }

    @Synchronized
    fun setOverlap(value: OverlapSnapshot?) {
        // A null snapshot leaves readiness, graph components and diagnostics unchanged.
        val snapshot = value ?: return
        snapshot.diagnostic?.let { diagnostic ->
            if (overlapDiagnostics.lastOrNull()?.sequence == diagnostic.sequence) {
                overlapDiagnostics[overlapDiagnostics.lastIndex] = diagnostic
            } else {
                overlapDiagnostics += diagnostic
            }
            // Trim by dropping graph-less entries that repeat the previous displayed state.
            while (overlapDiagnostics.size > 5_000) {
                // The scan runs from the front, so the earliest redundant entry is dropped first.
                // For states A, A, B with no graph component, index 1 goes. If no entry qualifies,
                // the loop stops and the list stays above 5,000.
                val redundant = overlapDiagnostics.indices.firstOrNull { index ->
                    val item = overlapDiagnostics[index]
                    item.graphComponent == null && index > 0 && overlapDiagnostics[index - 1].displayedState == item.displayedState
                } ?: break
                overlapDiagnostics.removeAt(redundant)
            }
        }
        // Readiness and graph components are replaced even when the snapshot carries no
        // diagnostic.
        overlapReadiness = snapshot.readiness
        graphComponents = snapshot.graphComponents
    }

    @Synchronized
    fun checkpointDiagnostics() = writeDraftManifest()

    @Synchronized
    fun setCoverage(value: CoverageSnapshot?) {
        // A null value keeps the last known coverage, so a missing update does not erase it.
        if (value != null) coverage = value
    }

    @Synchronized
    fun recordCoverageOverride(value: String) {
        coverageOverride = value
        writeDraftManifest()
    }

    @Synchronized
    fun recordCoverageOverlayTransition(value: CoverageOverlayTransition) {
        // Only changes of state are kept, so the states A, A, B are recorded as A then B.
        if (coverageOverlayTransitions.lastOrNull()?.state != value.state) {
            coverageOverlayTransitions += value
            writeDraftManifest()
        }
    }

    @Synchronized
    fun writeDraftManifest() {
        // The directory is recreated in case it was removed since construction.
        root.mkdirs(); val manifest = JSONObject()
        manifest.put("draft_version", 1); manifest.put("session_id", sessionId)
        manifest.put("strategy_key", strategy.key); manifest.put("updated_at_ms", System.currentTimeMillis())
        manifest.put("frames", JSONArray(frames.map { it.json() }))
        manifest.put("strategy_degraded", degradedModes.isNotEmpty())
        manifest.put("degraded_modes", JSONArray(degradedModes))
        manifest.put("selection_decisions", JSONArray(decisions.map { it.json() }))
        manifest.put("selection_reason_counts", reasonCountsJson()); manifest.put("feedback_performance", performanceJson())
        manifest.put("degradation_records", degradationJson()); manifest.put("overlap_diagnostics", JSONArray(overlapDiagnostics.map { it.json() }))
        manifest.put("continuity_readiness", overlapReadiness.json()); manifest.put("capture_graph", graphJson())
        coverage?.let { manifest.put("coverage_summary", it.json()) }
        // The operator override is saved only inside coverage_readiness. Without a coverage
        // snapshot it is left out of the draft, and recover cannot restore it.
        coverage?.let { manifest.put("coverage_readiness", coverageReadinessJson(it).also { json -> coverageOverride?.let { value -> json.put("operator_override", value) } }) }
        manifest.put("coverage_overlay_transitions", overlayTransitionsJson())
        // Write to a temporary file first, then move it over the manifest.
        val target = File(root, DRAFT_MANIFEST); val temporary = File(root, "$DRAFT_MANIFEST.part")
        temporary.writeText(manifest.toString(2)); if (!temporary.renameTo(target)) {
            temporary.copyTo(target, overwrite = true); temporary.delete()
        }
    }

    /**
     * The archive sits in the parent directory, so it must be deleted separately from the session
     * folder.
     */
    fun discard() { File(root.parentFile, "$sessionId.zip").delete(); root.deleteRecursively() }

    @Synchronized
    fun finish(
        cameraId: String,
        arcoreVersion: String,
        thermalStatus: Int = -1,
        subject: SubjectMetadata = SubjectMetadata()
    ): File {
        // Packaging an empty capture is refused with IllegalArgumentException.
        require(frames.isNotEmpty()) { "Capture contains no frames" }
        val manifest = JSONObject()
        manifest.put("schema_version", 1); manifest.put("session_id", sessionId)
        manifest.put("device_model", Build.MODEL)
        manifest.put("captured_at_ms", System.currentTimeMillis())
        manifest.put("android_build", Build.DISPLAY)
        manifest.put("camera_id", cameraId); manifest.put("arcore_version", arcoreVersion)
        manifest.put("capture_strategy", strategy.json())
        manifest.put("subject", subject.json())
        manifest.put("application_build", JSONObject().apply {
            put("application_id", BuildConfig.APPLICATION_ID)
            put("version_name", BuildConfig.VERSION_NAME)
            put("version_code", BuildConfig.VERSION_CODE)
            put("build_type", BuildConfig.BUILD_TYPE)
            put("git_commit", BuildConfig.GIT_COMMIT)
        })
        manifest.put("device_performance", JSONObject().apply {
            put("thermal_status_at_packaging", thermalStatus)
            // Each retained point is counted as 32 bytes and summed over all modes, so modes
            // holding 1,000 and 500 points give 48,000.
            put("estimated_point_memory_bytes", feedbackPerformance.values.sumOf { it.retainedPoints * 32L })
        })
        manifest.put("strategy_degraded", degradedModes.isNotEmpty())
        manifest.put("degraded_modes", JSONArray(degradedModes))
        manifest.put("selection_decisions", JSONArray(decisions.map { it.json() }))
        manifest.put("selection_reason_counts", reasonCountsJson())
        manifest.put("feedback_performance", performanceJson())
        manifest.put("degradation_records", degradationJson())
        manifest.put("overlap_diagnostics", JSONArray(overlapDiagnostics.map { it.json() }))
        manifest.put("continuity_readiness", overlapReadiness.json())
        manifest.put("capture_graph", graphJson())
        coverage?.let { manifest.put("coverage_summary", it.json()) }
        coverage?.let { manifest.put("coverage_readiness", coverageReadinessJson(it).also { json -> coverageOverride?.let { value -> json.put("operator_override", value) } }) }
        manifest.put("coverage_overlay_transitions", overlayTransitionsJson())
        manifest.put("frames", JSONArray(frames.map { it.json() }))
        // capture.json is written inside root, so the walk below puts it into the archive.
        File(root, "capture.json").writeText(
            manifest.toString(2)
        )
        CaptureTelemetry.record("capture_packaged") {
            put("session_id", sessionId)
            put("strategy", strategy.key)
            put("frames", frames.size)
            put("degraded_modes", JSONArray(degradedModes))
            coverage?.let {
                put("evidence_cells", it.evidenceCells)
                put("inventory_cells", it.inventoryCells)
            }
        }
        // The telemetry log is written before zipping, so debug/telemetry.jsonl is included in the
        // archive.
        CaptureTelemetry.writeTo(File(root, "debug/telemetry.jsonl"))
        // The archive is created outside root, so the directory walk never tries to add the zip to
        // itself.
        val archive = File(root.parentFile, "$sessionId.zip")
        ZipOutputStream(FileOutputStream(archive)).use { zip ->
            root.walkTopDown().filter {
                // The draft manifest and any leftover .part files are working files and are kept
                // out of the package.
                it.isFile && it.name != DRAFT_MANIFEST && !it.name.endsWith(".part")
            }.forEach { file ->
                zip.putNextEntry(ZipEntry(file.relativeTo(root).invariantSeparatorsPath))
                file.inputStream().use { it.copyTo(zip) }
                zip.closeEntry()
            }
        }
        return archive
    }

    /**
     * Decisions are counted per reason and written in sorted key order, so reasons x, y, x give
     * {"x":2,"y":1}.
     */
    private fun reasonCountsJson() = JSONObject().also { json ->
        decisions.groupingBy { it.reason }.eachCount().toSortedMap().forEach { (reason, count) -> json.put(reason, count) }
    }

    /**
     * Modes are written in sorted order, so the output does not depend on the map's iteration
     * order.
     */
    private fun performanceJson() = JSONObject().also { json ->
        feedbackPerformance.toSortedMap().forEach { (mode, value) -> json.put(mode, JSONObject().apply {
            put("update_count", value.updateCount); put("average_update_ms", value.averageUpdateMs); put("p95_update_ms", value.p95UpdateMs)
            put("maximum_update_ms", value.maximumUpdateMs); put("retained_points", value.retainedPoints)
        }) }
    }

    private fun degradationJson() = JSONArray(degradationRecords.map { item -> JSONObject().apply {
        put("mode_id", item.modeId); put("mode_version", item.modeVersion); put("error", item.error); put("failed_at_ns", item.failedAtNs)
        // last_successful_at_ns is omitted when the mode never succeeded.
        item.lastSuccessfulAtNs?.let { put("last_successful_at_ns", it) }
    } })

    private fun graphJson() = JSONObject().apply {
        put("id", "capture-graph"); put("version", 1)
        // Nodes are sorted by image path. recover reads them back into the same path-to-component
        // map.
        put("nodes", JSONArray(graphComponents.toSortedMap().map { (path, component) -> JSONObject().apply {
            put("image_path", path); put("component", component)
        } }))
    }

    private fun overlayTransitionsJson() = JSONArray(coverageOverlayTransitions.map { item -> JSONObject().apply {
        put("state", item.state); put("at_ns", item.atNs)
    } })

    /**
     * For the coverage-advisory strategy the readiness object is relabelled as advisory. Its ready
     * flag is removed and its actions are emptied, so it cannot act as a gate.
     */
    private fun coverageReadinessJson(snapshot: CoverageSnapshot) = snapshot.readiness().json().also { json ->
        if (strategy.readinessId == "coverage-advisory") {
            json.put("id", "coverage-advisory"); json.put("advisory_only", true)
            json.remove("ready"); json.put("actions", JSONArray())
        }
    }

    companion object {
        const val DRAFT_MANIFEST = "draft.json"

        /**
         * recover needs draft.json with strategy_key, session_id and frames present, and the
         * strategy key must be registered. Missing optional sections become empty lists or null.
         * Overlap diagnostics, overlap readiness, feedback performance and degradation records are
         * not read back, so they start empty or at their defaults.
         */
        fun recover(root: File): CapturePackage {
            val manifest = JSONObject(File(root, DRAFT_MANIFEST).readText())
            val strategy = CaptureStrategyRegistry.require(
                manifest.getString("strategy_key")
            )
            val array = manifest.getJSONArray("frames")
            val frames = List(array.length()) { index ->
                CapturedFrame.fromJson(array.getJSONObject(index))
            }
            val decisionArray = manifest.optJSONArray("selection_decisions") ?: JSONArray()
            val decisions = List(decisionArray.length()) { index ->
                captureDecisionFromJson(decisionArray.getJSONObject(index))
            }
            val modeArray = manifest.optJSONArray("degraded_modes") ?: JSONArray()
            val degradedModes = List(modeArray.length()) { index -> modeArray.getString(index) }
            val coverage = manifest.optJSONObject("coverage_summary")?.let {
                CoverageSnapshot.fromJson(it)
            }
            val coverageOverride = manifest.optJSONObject("coverage_readiness")
                ?.optString("operator_override")?.takeIf { it.isNotEmpty() }
            val overlayArray = manifest.optJSONArray("coverage_overlay_transitions") ?: JSONArray()
            val overlayTransitions = List(overlayArray.length()) { index ->
                overlayArray.getJSONObject(index).let {
                    CoverageOverlayTransition(it.getString("state"), it.getLong("at_ns"))
                }
            }
            val graphArray = manifest.optJSONObject("capture_graph")?.optJSONArray("nodes") ?: JSONArray()
            val components = mutableMapOf<String, Int>()
            for (index in 0 until graphArray.length()) {
                val node = graphArray.getJSONObject(index)
                components[node.getString("image_path")] = node.getInt("component")
            }
            // Every frame listed in the draft must still have its image file under root, or
            // recovery fails with IllegalArgumentException.
            require(frames.all { File(root, it.imagePath).isFile }) { "Recovered draft has missing images" }
            return CapturePackage(
                root,
                strategy,
                manifest.getString("session_id"),
                frames,
                recovered = true,
                initialDecisions = decisions,
                initialDegradedModes = degradedModes,
                initialCoverage = coverage,
                initialGraphComponents = components,
                initialCoverageOverride = coverageOverride,
                initialCoverageOverlayTransitions = overlayTransitions
            )
        }
    }
}
