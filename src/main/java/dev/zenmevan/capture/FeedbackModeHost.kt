/*
 * Hosts the feedback modes named by a capture profile, passes each frame observation to them, and
 * merges what they contribute into one snapshot. The first tracking observation, or any accepted
 * one, fixes a local coordinate frame, and modes get no observation calls until that frame exists.
 * A mode that throws is marked degraded, logged to telemetry and then skipped until reset or a
 * profile change. Each call is timed per mode to build the snapshot's performance figures. The
 * public entry points are synchronized on the host, so the shared maps are changed only under that
 * lock.
 */
package dev.zenmevan.capture

internal class FeedbackModeHost(
  private var profile: CaptureStrategyProfile,
  private val modeFactory: ((String) -> CaptureFeedbackMode?)? = null,
) {
  /**
   * Running totals for one mode; recentNs keeps at most the last 512 call durations for the
   * percentile.
   */
  private data class Timing(
    var count: Long = 0,
    var totalNs: Long = 0,
    var maxNs: Long = 0,
    val recentNs: ArrayDeque<Long> = ArrayDeque(),
  )

  private var modeIds: List<String> = profile.feedbackModeIds
  private var modes = createModes(modeIds)
  /**
   * Ids of modes that threw; invokeModes and snapshot skip them until reset or setProfile clears
   * the set.
   */
  private val degraded = mutableSetOf<String>()
  private val degradationRecords = mutableMapOf<String, FeedbackDegradation>()
  private val lastSuccessfulAtNs = mutableMapOf<String, Long>()
  private val timings = mutableMapOf<String, Timing>()
  private var coordinateFrame: LocalCoordinateFrame? = null

  /**
   * Union of every current mode's requirements, rebuilt on each read.
   */
  val requirements: Set<ObservationCapability>
    get() = modes.flatMapTo(mutableSetOf()) { it.requirements }

  @Synchronized
  fun setProfile(profile: CaptureStrategyProfile) {
    modes.forEach(CaptureFeedbackMode::reset)
    degraded.clear()
    degradationRecords.clear()
    lastSuccessfulAtNs.clear()
    timings.clear()
    coordinateFrame = null
    this.profile = profile
    modeIds = profile.feedbackModeIds
    // createModes reads the profile field for the coverage modes, so the new profile must be
    // assigned before this call.
    modes = createModes(modeIds)
  }

  @Synchronized
  fun onObservation(observation: FrameObservation): FeedbackSnapshot {
    // Non-tracking observations cannot set up the frame, so before the first tracking one, modes
    // only contribute and see no observations.
    if (observation.tracking && coordinateFrame == null) {
      coordinateFrame = LocalCoordinateFrame.from(observation)
    }
    coordinateFrame?.let { frame -> invokeModes { it.onObservation(observation, frame) } }
    return snapshot()
  }

  @Synchronized
  fun onAccepted(observation: FrameObservation): FeedbackSnapshot {
    // An accepted frame sets up the coordinate frame even when it is not tracking.
    if (coordinateFrame == null) coordinateFrame = LocalCoordinateFrame.from(observation)
    coordinateFrame?.let { frame -> invokeModes { it.onAccepted(observation, frame) } }
    return snapshot()
  }

  @Synchronized
  fun reset() {
    // Each reset is wrapped so that one throwing mode does not stop the others, and such failures
    // are not recorded as degradation.
    modes.forEach { runCatching { it.reset() } }
    degraded.clear()
    degradationRecords.clear()
    lastSuccessfulAtNs.clear()
    timings.clear()
    coordinateFrame = null
  }

  private fun invokeModes(operation: (CaptureFeedbackMode) -> Unit) {
    modes.toList().forEach { mode ->
      if (mode.id !in degraded) {
        // The elapsed time also covers failed calls, so a throwing call still counts in the timing
        // stats.
        val started = System.nanoTime()
        runCatching { operation(mode) }
          .onSuccess { lastSuccessfulAtNs[mode.id] = System.nanoTime() }
          .onFailure { degrade(mode, it) }
        val elapsed = System.nanoTime() - started
        val timing = timings.getOrPut(mode.id) { Timing() }
        timing.count += 1
        timing.totalNs += elapsed
        timing.maxNs = maxOf(timing.maxNs, elapsed)
        timing.recentNs.addLast(elapsed)
        // Keeps the window bounded: the 513th sample evicts the oldest.
        if (timing.recentNs.size > 512) timing.recentNs.removeFirst()
      }
    }
    // Ensure a healthy minimal mode is always present at the front as a fallback.
    if (modes.any { it.id == "minimal" && it.id !in degraded }) return
    // When "minimal" is missing or degraded, a fresh instance goes to the front, e.g. ids
    // [camera-trail] become [minimal, camera-trail], and its earlier degradation record is kept.
    degraded.remove("minimal")
    modes = listOf(MinimalFeedbackMode()) + modes.filterNot { it.id == "minimal" }
    modeIds = listOf("minimal") + modeIds.filterNot { it == "minimal" }
  }

  private fun snapshot(): FeedbackSnapshot {
    val builder = FeedbackBuilder()
    // A mode that throws here is degraded for later calls, but anything it wrote to the shared
    // builder before throwing stays.
    modes.filter { it.id !in degraded }.forEach { mode ->
      runCatching { mode.contribute(builder) }.onFailure { degrade(mode, it) }
    }
    // Covers degraded modes too; a mode with no timing entry reports zeros.
    val performance = modes.associate { mode ->
      val timing = timings[mode.id] ?: Timing()
      val ordered = timing.recentNs.sorted()
      // Takes the lower rank: with 20 samples the index is (19 * 0.95) = 18.05, truncated to 18.
      val p95 = if (ordered.isEmpty()) 0L else ordered[((ordered.size - 1) * 0.95f).toInt()]
      mode.id to FeedbackPerformance(
        updateCount = timing.count,
        averageUpdateMs = if (timing.count == 0L) 0f else timing.totalNs / timing.count / 1_000_000f,
        p95UpdateMs = p95 / 1_000_000f,
        maximumUpdateMs = timing.maxNs / 1_000_000f,
        retainedPoints = mode.retainedPoints(),
      )
    }
    return FeedbackSnapshot(
      modeIds = modeIds,
      currentPose = builder.currentPose,
      trailPoses = builder.trailPoses.toList(),
      fovPoses = builder.fovPoses.toList(),
      points = builder.points.toList(),
      degradedModes = degraded.toList(),
      stalePointCloudMs = builder.stalePointCloudMs,
      performance = performance,
      degradationRecords = degradationRecords.values.toList(),
      overlap = builder.overlap,
      coverage = builder.coverage,
      coverageReadiness = builder.coverageReadiness,
      imageQuality = builder.imageQuality,
    )
  }

  private fun degrade(mode: CaptureFeedbackMode, error: Throwable) {
    degraded += mode.id
    CaptureTelemetry.record("feedback_degraded") {
      put("mode", mode.id)
      put("mode_version", mode.version)
      put("exception", error::class.java.name)
      put("error", error.message ?: error::class.java.simpleName)
      put("stack", error.stackTraceToString().take(4000))
    }
    // Only the first failure of each mode is stored, while telemetry gets an event on every call.
    degradationRecords.putIfAbsent(
      mode.id,
      FeedbackDegradation(
        modeId = mode.id,
        modeVersion = mode.version,
        error = error.message ?: error::class.java.simpleName,
        failedAtNs = System.nanoTime(),
        lastSuccessfulAtNs = lastSuccessfulAtNs[mode.id],
      ),
    )
  }

  /**
   * A null from the factory falls back to the built-in table; an unknown id throws
   * IllegalStateException, even from the constructor.
   */
  private fun createModes(ids: List<String>): List<CaptureFeedbackMode> = ids.map { id ->
    modeFactory?.invoke(id) ?: when (id) {
      "camera-trail" -> CameraTrailFeedbackMode()
      "dynamic-point-cloud" -> DynamicPointCloudFeedbackMode()
      "image-quality" -> ImageQualityFeedbackMode()
      "overlap-status" -> OverlapFeedbackMode("overlap-status")
      "overlap-observe" -> OverlapFeedbackMode("overlap-observe")
      "coverage-visible" -> CoverageFeedbackMode("coverage-visible", profile)
      "coverage-observe" -> CoverageFeedbackMode("coverage-observe", profile)
      "captured-fov" -> CapturedFovFeedbackMode()
      "minimal" -> MinimalFeedbackMode()
      else -> error("Unknown feedback mode: $id")
    }
  }

  companion object {
    /**
     * Builds a throwaway host only to read its requirements, so unknown mode ids throw here as
     * well.
     */
    fun requirements(profile: CaptureStrategyProfile): Set<ObservationCapability> =
      FeedbackModeHost(profile).requirements
  }
}
