/*
 * Keeps the UI state for one capture session and the draft package it fills, moving the session
 * through its states: idle, capturing, paused, review, packaging, uploading and submitted. At
 * construction it recovers the newest unfinished draft, or creates a new one using the strategy
 * stored in preferences. Callers reserve image files with nextTarget and then report observations
 * and saved frames; the async variants run these one at a time on a single daemon thread. The
 * package is read through captureRef, so threads reading through it see the new draft as soon as
 * it is replaced. submitted, saved and discardAndRestart each discard the draft and start a fresh
 * one with the same strategy.
 */
package dev.zenmevan.capture

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CaptureSessionViewModel(application: Application) : AndroidViewModel(application) {
  private val preferences = application.getSharedPreferences("gaussian_capture", Context.MODE_PRIVATE)
  private val repository = DraftRepository(File(application.filesDir, "drafts"))
  /**
   * A single daemon thread runs async observation and frame work one task at a time, so
   * feedbackHost and the package setters are never driven by two of those tasks at once; onCleared
   * closes it.
   */
  private val overlapDispatcher = Executors.newSingleThreadExecutor { runnable ->
    Thread(runnable, "capture-overlap").apply { isDaemon = true }
  }.asCoroutineDispatcher()
  /**
   * Read once at construction, and the result decides the initial session state and message.
   */
  private val recovered = repository.recoverLatest()
  private var capture: CapturePackage = recovered ?: repository.create(
    CaptureStrategyRegistry.find(preferences.getString("capture_strategy", null)),
  )
  private var feedbackHost = FeedbackModeHost(capture.strategy)
  /**
   * Mirrors capture, and every replacement sets both so readers through the reference see the new
   * draft.
   */
  private val captureRef = AtomicReference(capture)
  /**
   * Starting at 0 means the first decision always checkpoints, since now minus 0 is at least 1000.
   */
  private val lastDecisionCheckpointMs = AtomicLong(0L)
  private val _ui = MutableStateFlow(
    CaptureUiState(
      sessionState = if (recovered != null && recovered.count() > 0) {
        CaptureSessionState.REVIEW
      } else {
        CaptureSessionState.IDLE
      },
      strategy = capture.strategy,
      frameCount = capture.count(),
      message = if (recovered != null && recovered.count() > 0) {
        "Recovered unfinished capture"
      } else {
        "Initializing ARCore…"
      },
      feedback = capture.coverageSnapshot()?.let { coverage ->
        FeedbackSnapshot(
          capture.strategy.feedbackModeIds,
          coverage = coverage,
          coverageReadiness = coverage.readiness(),
        )
      } ?: FeedbackSnapshot(capture.strategy.feedbackModeIds),
      recoveredDraft = recovered != null,
    ),
  )
  val ui: StateFlow<CaptureUiState> = _ui.asStateFlow()

  fun currentPackage(): CapturePackage = captureRef.get()
  fun lastAcceptedObservation(): FrameObservation? {
    return captureRef.get().lastFrame()?.observation()
  }

  /** Reserves the next image file and its package-relative path, or null when no more frames can be taken. */
  fun nextTarget(): Pair<File, String>? {
    val state = _ui.value
    // frameCount is the published count that frameSaved updates; with a maximum of 300 and 300
    // frames, this returns null.
    if (state.busy || state.reviewing || state.frameCount >= state.strategy.maximumAcceptedFrames) return null
    val target = captureRef.get().nextImage()
    return target to "images/${target.name}"
  }

  fun selectStrategy(profile: CaptureStrategyProfile) {
    // A strategy can only change before the first frame and not on a recovered draft; the unused
    // empty draft is discarded and replaced.
    if (_ui.value.frameCount != 0 || _ui.value.recoveredDraft) return
    capture.discard()
    capture = repository.create(profile)
    captureRef.set(capture)
    feedbackHost = FeedbackModeHost(profile)
    preferences.edit().putString("capture_strategy", profile.key).apply()
    // Rebuilds the state from defaults, keeping only the tracking flag.
    _ui.value = CaptureUiState(
      strategy = profile,
      tracking = _ui.value.tracking,
      message = if (profile.automatic) "Ready to auto capture" else "Manual capture",
    )
  }

  fun tracking(valid: Boolean) {
    _ui.update { state -> state.copy(
      tracking = valid,
      message = when {
        !valid -> "Move device to restore tracking"
        // The ready message is shown only when idle; other states keep their message when tracking
        // returns.
        state.sessionState == CaptureSessionState.IDLE -> "Ready to capture"
        else -> state.message
      },
    ) }
  }

  /** Toggles auto capture. Returns true when capture should begin. */
  fun toggleAutomatic(): Boolean {
    val state = _ui.value
    if (!state.strategy.automatic || !state.tracking || state.busy || state.reviewing) return false
    // From CAPTURING_AUTO this pauses and returns false; from any other state it starts and
    // returns true. A failed guard returns false with no change.
    val starting = state.sessionState != CaptureSessionState.CAPTURING_AUTO
    _ui.update { it.copy(
      sessionState = if (starting) CaptureSessionState.CAPTURING_AUTO else CaptureSessionState.PAUSED,
      message = if (starting) "Auto capture active — move slowly" else "Auto capture paused",
    ) }
    return starting
  }

  fun manualCaptureStarted() {
    val state = _ui.value
    // Automatic strategies enter capture only through toggleAutomatic.
    if (!state.strategy.automatic) {
      _ui.value = state.copy(sessionState = CaptureSessionState.CAPTURING_MANUAL)
    }
  }

  /** Feeds an observation to the feedback host and publishes the resulting snapshot. */
  fun observation(value: FrameObservation) {
    // If the feedback host throws, a minimal snapshot is used so capture continues, and its values
    // are still written to the package.
    val snapshot = runCatching { feedbackHost.onObservation(value) }
      .getOrElse { FeedbackSnapshot(listOf("minimal")) }
    // Copies the snapshot's diagnostics into the package so they are stored with the draft.
    captureRef.get().setDegradedModes(snapshot.degradedModes)
    captureRef.get().setFeedbackPerformance(snapshot.performance)
    captureRef.get().setDegradationRecords(snapshot.degradationRecords)
    captureRef.get().setOverlap(snapshot.overlap)
    captureRef.get().setCoverage(snapshot.coverage)
    // update applies the change to the newest state, so a change made meanwhile on another thread
    // (a pause, a tracking change) is kept.
    _ui.update { state -> state.copy(
      message = snapshot.degradedModes.takeIf { it.isNotEmpty() }?.let {
        "Feedback degraded: ${it.joinToString()}"
      } ?: state.message,
      feedback = snapshot,
      degradedModes = snapshot.degradedModes,
    ) }
  }

  /** Runs [observation] on the single overlap thread. */
  fun observationAsync(value: FrameObservation) {
    viewModelScope.launch(overlapDispatcher) { observation(value) }
  }

  /** Adds an accepted frame to the package and updates feedback and frame count. */
  fun frameSaved(frame: CapturedFrame) {
    // The frame is added first so the count read below includes it.
    captureRef.get().add(frame)
    val snapshot = runCatching { feedbackHost.onAccepted(frame.observation()) }
      .getOrElse { FeedbackSnapshot(listOf("minimal")) }
    captureRef.get().setDegradedModes(snapshot.degradedModes)
    captureRef.get().setFeedbackPerformance(snapshot.performance)
    captureRef.get().setDegradationRecords(snapshot.degradationRecords)
    captureRef.get().setOverlap(snapshot.overlap)
    captureRef.get().setCoverage(snapshot.coverage)
    // Checkpoint diagnostics when overlap instrumentation is on.
    if (_ui.value.strategy.instrumentOverlap) captureRef.get().checkpointDiagnostics()
    val count = captureRef.get().count()
    _ui.update { state -> state.copy(
      sessionState = if (count >= state.strategy.maximumAcceptedFrames) {
        CaptureSessionState.PAUSED
      } else {
        state.sessionState
      },
      frameCount = count,
      message = if (count >= state.strategy.maximumAcceptedFrames) {
        "Frame limit reached"
      } else {
        "Saved frame $count"
      },
      feedback = snapshot,
      degradedModes = snapshot.degradedModes,
    ) }
  }

  /** Runs [frameSaved] on the single overlap thread. */
  fun frameSavedAsync(frame: CapturedFrame) {
    viewModelScope.launch(overlapDispatcher) { frameSaved(frame) }
  }

  /** Records a candidate decision; diagnostics are checkpointed on IO at most once per second. */
  fun selectionDecision(value: CaptureDecision) {
    // Taken once so the checkpoint writes the package that received this decision, even if the
    // draft is replaced meanwhile.
    val capturePackage = captureRef.get()
    capturePackage.addDecision(value)
    val now = System.currentTimeMillis()
    val last = lastDecisionCheckpointMs.get()
    // compareAndSet lets only one of several racing callers launch a checkpoint. With last at
    // 5000, a call at 5600 is skipped and a call at 6000 checkpoints and stores 6000.
    if (now - last >= 1_000L && lastDecisionCheckpointMs.compareAndSet(last, now)) {
      viewModelScope.launch(Dispatchers.IO) { capturePackage.checkpointDiagnostics() }
    }
  }

  fun review() {
    if (_ui.value.frameCount > 0 && !_ui.value.busy) {
      _ui.value = _ui.value.copy(sessionState = CaptureSessionState.REVIEW, message = "Review capture")
    }
  }

  /** Records a coverage override when coverage readiness applies and hasn't been reached. */
  fun recordProcessAnyway() {
    // A readiness of false or null both count as not ready here.
    if (_ui.value.strategy.readinessId == "coverage-readiness" &&
      _ui.value.feedback.coverageReadiness?.ready != true
    ) {
      captureRef.get().recordCoverageOverride("process_anyway")
    }
  }

  fun coverageOverlayTransition(value: CoverageOverlayTransition) {
    CaptureTelemetry.record("coverage_overlay_transition") { put("state", value.state) }
    captureRef.get().recordCoverageOverlayTransition(value)
  }

  fun continueCapture() {
    // A recovered draft cannot resume capture; it can only be reviewed, processed or discarded.
    if (_ui.value.reviewing && !_ui.value.recoveredDraft) {
      _ui.value = _ui.value.copy(sessionState = CaptureSessionState.PAUSED, message = "Capture paused")
    }
  }

  fun beginPackaging() {
    // Sets the state without checking the current one.
    _ui.value = _ui.value.copy(sessionState = CaptureSessionState.PACKAGING, message = "Preparing capture…")
  }

  fun beginUpload() {
    _ui.value = _ui.value.copy(sessionState = CaptureSessionState.UPLOADING, message = "Uploading capture…")
  }

  fun failure(message: String) {
    // Failures return to REVIEW, so the packaged frames stay available for another attempt.
    _ui.value = _ui.value.copy(sessionState = CaptureSessionState.REVIEW, message = message)
  }

  fun reportError(message: String) {
    _ui.value = _ui.value.copy(message = message)
  }

  fun submitted() {
    // Only the message differs from saved: both end in SUBMITTED with a fresh empty draft.
    capture.discard()
    capture = repository.create(_ui.value.strategy)
    captureRef.set(capture)
    feedbackHost.reset()
    CaptureTelemetry.reset()
    _ui.value = CaptureUiState(
      sessionState = CaptureSessionState.SUBMITTED,
      strategy = capture.strategy,
      message = "Upload complete; processing queued",
    )
  }

  fun saved() {
    // The old draft is discarded before the new one is created, and the host and telemetry are
    // reset before the new state is published.
    capture.discard()
    capture = repository.create(_ui.value.strategy)
    captureRef.set(capture)
    feedbackHost.reset()
    CaptureTelemetry.reset()
    _ui.value = CaptureUiState(
      sessionState = CaptureSessionState.SUBMITTED,
      strategy = capture.strategy,
      message = "Capture saved for later",
    )
  }

  fun discardAndRestart() {
    // Restarts with default state fields and the current strategy, keeping no frames.
    capture.discard()
    capture = repository.create(_ui.value.strategy)
    captureRef.set(capture)
    feedbackHost.reset()
    CaptureTelemetry.reset()
    _ui.value = CaptureUiState(
      strategy = capture.strategy,
      message = "Ready to capture",
    )
  }

  override fun onCleared() {
    // Closing the dispatcher shuts down the overlap thread before viewModelScope is cancelled.
    overlapDispatcher.close()
    super.onCleared()
  }
}
