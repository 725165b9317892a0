/*
 * Checks the rules the capture job depends on. Every strategy key resolves to a profile with that
 * key, and the small-object profile serialises fixed limits. The coverage map credits evidence
 * only once an accepted frame is connected, and its snapshot survives a JSON round trip and a
 * trace replay. A NaN focus distance survives JSON, and the overlap state machine needs repeated
 * reports before it changes state. The point-cloud mode projects through worldToClip, and a
 * throwing feedback mode is recorded as degraded without stopping the host. Each test builds its
 * own objects, so the tests share no state.
 */
package dev.zenmevan.capture

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Rules the capture job rests on: strategy profiles, the coverage map and overlap debouncing. */
@RunWith(RobolectricTestRunner::class)
class CaptureRulesTest {
    /**
     * Every listed key must come back from require with that same key, and the mapped list is
     * compared in order; find with an unknown key is expected to return the manual profile instead
     * of failing.
     */
    @Test
    fun strategyProfilesReachTheirFieldsAndRecord() {
        val keys = with(CaptureStrategyRegistry) {
            listOf(MANUAL, AUTO_MINIMAL, AUTO_FOV, AUTO_POINT_CLOUD, AUTO_COMBINED, AUTO_SCENE_DENSE, AUTO_OVERLAP_OBSERVE,
                AUTO_OVERLAP_VISIBLE, AUTO_COVERAGE_OBSERVE, AUTO_COVERAGE_VISIBLE, AUTO_COVERAGE_QUALITY, AUTO_OBJECT_COVERAGE,
                AUTO_SMALL_OBJECT_COVERAGE)
        }
        assertEquals(keys, keys.map { CaptureStrategyRegistry.require(it).key })
        assertEquals(CaptureStrategyRegistry.MANUAL, CaptureStrategyRegistry.find("unknown").key)
        val small = CaptureStrategyRegistry.require(CaptureStrategyRegistry.AUTO_SMALL_OBJECT_COVERAGE)
        // The small-object profile turns on all four instrumentation flags, while the silent
        // overlap profile leaves coverage off, so these flags are set per profile.
        assertTrue(small.instrumentOverlap && small.instrumentCoverage && small.renderCoverageOverlay && small.estimateImageQuality)
        val json = small.json()
        // The profile's serialised settings are 300 accepted frames at most, a 0.005 m coverage
        // cell pitch, a 0.55 target region fraction and 20,000 depth samples per observation;
        // readiness is advisory only.
        assertEquals(300, json.getInt("maximum_accepted_frames"))
        assertEquals(0.005, json.getJSONObject("coverage_map").getDouble("cell_pitch_override_m"), 1e-6)
        assertEquals(0.55, json.getJSONObject("coverage_map").getDouble("target_region_fraction"), 1e-6)
        assertEquals(20_000, json.getJSONObject("depth_source").getInt("maximum_samples_per_observation"))
        assertTrue(json.getJSONObject("coverage_readiness").getBoolean("advisory_only"))
        // Only the config hash's length, 64 characters, is pinned, not its value.
        assertEquals(64, json.getString("config_hash").length)
        assertFalse(CaptureStrategyRegistry.require(CaptureStrategyRegistry.AUTO_OVERLAP_OBSERVE).instrumentCoverage)
    }

    @Test
    fun coverageMapCreditsConnectedViewsAndRoundTrips() {
        // Two samples at the same spot one unit ahead: one with confidence 0.9 and a camera
        // distance, one with confidence 0.2, which the map is expected to reject, leaving one
        // inventory cell and one rejected sample.
        val depth = CoverageDepthObservation(
            1L, CoverageDepthSource.RAW_DEPTH,
            listOf(CoverageDepthSample(0.01f, 0.01f, -1f, 0.9f, cameraDistanceMeters = 1f), CoverageDepthSample(0f, 0f, -1f, 0.2f)),
        )
        // Identity pose as a flat 16-float array, with ones at indices 0, 5, 10 and 15.
        val pose = FloatArray(16).also { it[0] = 1f; it[5] = 1f; it[10] = 1f; it[15] = 1f }
        val map = CoverageMap()
        map.observeGeometry(depth)
        // inRoot = false leaves the frame unconnected, so its evidence waits as pending bytes
        // until connectFrames names its image path.
        map.observeAccepted("images/a.jpg", pose, depth, inRoot = false)
        val pending = map.snapshot()
        // Before connection, the geometry gives one inventory cell and no evidence cells, and the
        // low-confidence sample is counted as rejected.
        assertEquals(1, pending.inventoryCells)
        assertEquals(0, pending.evidenceCells)
        assertEquals(1L, pending.confidenceRejectedSamples)
        assertTrue(pending.pendingBytes > 0)
        // Connecting the frame by its image path moves the pending evidence into the map: one
        // evidence cell with one observation, and nothing left pending.
        map.connectFrames(listOf("images/a.jpg"))
        val snapshot = map.snapshot()
        assertEquals(1, snapshot.evidenceCells)
        assertEquals(0, snapshot.pendingBytes)
        assertEquals(1, snapshot.cells.single().observationCount)
        // The cells are serialised to a string and parsed back, and must compare equal by value.
        assertEquals(snapshot.cells, CoverageSnapshot.fromJson(JSONObject(snapshot.json().toString())).cells)
        val readiness = snapshot.readiness()
        // All evidence cells are covered (fraction 1), yet the map is not ready: with a single
        // viewing direction, the first action asks for coverage from another direction.
        assertEquals(1f, readiness.evidenceFraction)
        assertFalse(readiness.ready)
        assertTrue(readiness.actions.first().endsWith("needs coverage from another direction"))
        // A trace holding the same frame with both flags true must replay into the same cells as
        // the live map, so the live and replayed paths stay in step.
        val replayed = CoverageTrace(0.05f, listOf(CoverageTraceFrame("images/a.jpg", pose, depth, true, true))).replay()
        assertEquals(snapshot.cells, replayed.cells)
        // In OBJECT mode the far sample at 5 is dropped and only the near one at 1 is kept; in
        // SCENE mode both are kept in input order.
        val far = CoverageDepthSample(0f, 0f, -5f, 1f, cameraDistanceMeters = 5f)
        val near = CoverageDepthSample(0f, 0f, -1f, 1f, cameraDistanceMeters = 1f)
        assertEquals(listOf(near), targetForegroundSamples(listOf(near, far), CaptureTargetMode.OBJECT))
        assertEquals(listOf(near, far), targetForegroundSamples(listOf(near, far), CaptureTargetMode.SCENE))
    }

    @Test
    fun frameWithoutFocusDistanceWritesBack() {
        // fromJson reads a missing focus distance as NaN; json() must still write the frame.
        val pose = FloatArray(16).also { it[0] = 1f; it[5] = 1f; it[10] = 1f; it[15] = 1f }
        // The last argument is the focus distance, NaN here, and the round trip must keep it NaN.
        val frame = CapturedFrame("images/a.jpg", 1L, pose, 500f, 500f, 320f, 240f, 640, 480, true, 0L, 0, Float.NaN)
        assertTrue(CapturedFrame.fromJson(JSONObject(frame.json().toString())).focusDistance.isNaN())
    }

    @Test
    fun overlapStateMachineDebouncesLossAndRecovery() {
        val machine = OverlapStateMachine()
        // The first GOOD report still gives STARTING; a second GOOD in a row promotes the state to
        // GOOD.
        assertEquals(OverlapState.STARTING, machine.update(OverlapState.GOOD, 1L))
        assertEquals(OverlapState.GOOD, machine.update(OverlapState.GOOD, 2L))
        // A single LOST drops the state only to MARGINAL; the third LOST in a row (timestamps 3,
        // 4, 5) is needed to reach LOST.
        assertEquals(OverlapState.MARGINAL, machine.update(OverlapState.LOST, 3L))
        machine.update(OverlapState.LOST, 4L)
        assertEquals(OverlapState.LOST, machine.update(OverlapState.LOST, 5L))
        // One plain GOOD after a loss does not recover. Three GOOD reports against the root are
        // needed, and the third reports RECONNECTED.
        assertEquals(OverlapState.LOST, machine.update(OverlapState.GOOD, 6L))
        machine.update(OverlapState.GOOD, 7L, recoveryAgainstRoot = true)
        machine.update(OverlapState.GOOD, 8L, recoveryAgainstRoot = true)
        assertEquals(OverlapState.RECONNECTED, machine.update(OverlapState.GOOD, 9L, recoveryAgainstRoot = true))
        // That loss and that recovery each count as one episode.
        assertEquals(1, machine.getLostEpisodes())
        assertEquals(1, machine.getRecoveredEpisodes())
        // A plain GOOD at a much later timestamp returns straight to GOOD.
        assertEquals(OverlapState.GOOD, machine.update(OverlapState.GOOD, 2_000_000_000L))
    }

    @Test
    fun pointCloudProjectsWorldPointsThroughWorldToClip() {
        // Camera at x = 5 looking down -Z; worldToClip moves x by -5 and sets clip w = -z.
        val pose = FloatArray(16).also { it[0] = 1f; it[5] = 1f; it[10] = 1f; it[15] = 1f; it[12] = 5f }
        // The matrix is column-major: index 12 adds -5 to x and index 11 writes -z into w. The
        // point (5, 0, -2) becomes clip (0, 0, 0, 2), and after dividing by w it lands on the
        // screen centre (0.5, 0.5) expected below.
        val worldToClip = FloatArray(16).also { it[0] = 1f; it[5] = 1f; it[11] = -1f; it[12] = -5f }
        val observation = FrameObservation(
            1L, true, pose, 500f, 500f, 320f, 240f, 640, 480,
            worldPoints = listOf(WorldPoint(5f, 0f, -2f, 1f)), worldToClip = worldToClip,
        )
        val mode = DynamicPointCloudFeedbackMode()
        // The mode receives one observation, then contribute writes its projected points into a
        // fresh builder.
        mode.onObservation(observation, LocalCoordinateFrame.from(observation))
        val builder = FeedbackBuilder().also(mode::contribute)
        assertEquals(listOf(ScreenPoint(0.5f, 0.5f, 1f)), builder.points)
    }

    @Test
    fun failingFeedbackModeIsDegradedAndReported() {
        // This mode throws on every observation and uses the camera-trail id, which the AUTO_FOV
        // profile asks the host for.
        val failing = object : CaptureFeedbackMode {
            override val id = "camera-trail"
            override val requirements = setOf(ObservationCapability.POSE)
            override val surfaces = setOf(FeedbackSurface.HUD)
            override val cost = FeedbackCost.LOW
            override fun onObservation(observation: FrameObservation, frame: LocalCoordinateFrame) { error("boom") }
        }
        val profile = CaptureStrategyRegistry.require(CaptureStrategyRegistry.AUTO_FOV)
        // The lambda resolves mode ids for the host; only camera-trail gets the failing mode, and
        // takeIf gives null for any other id.
        val host = FeedbackModeHost(profile) { id -> failing.takeIf { id == "camera-trail" } }
        val pose = FloatArray(16).also { it[0] = 1f; it[5] = 1f; it[10] = 1f; it[15] = 1f }
        val snapshot = host.onObservation(FrameObservation(1L, true, pose, 500f, 500f, 320f, 240f, 640, 480))
        // The host catches the exception. The mode is listed as degraded with its message, minimal
        // still comes first, and the failed call still counts as one update.
        assertEquals(listOf("camera-trail"), snapshot.degradedModes)
        assertEquals("boom", snapshot.degradationRecords.single().error)
        assertEquals("minimal", snapshot.modeIds.first())
        assertEquals(1L, snapshot.performance.getValue("camera-trail").updateCount)
    }
}
