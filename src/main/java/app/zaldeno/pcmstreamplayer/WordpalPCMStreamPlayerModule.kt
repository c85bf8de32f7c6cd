/*
 * Streams 48kHz mono speech into an AudioTrack and runs duplex microphone capture, exposing async
 * functions and events to JavaScript. Incoming 24kHz PCM or Opus frames are checked against the
 * active transition epoch and stream generation on a single-threaded scheduled queue, then
 * decoded, upsampled if needed and written into a preallocated ring. The queue also runs a 40ms
 * poll that detects underruns, drains and a stalled playback head. A separate feeder thread copies
 * 10ms chunks from the ring into the track and mirrors what it writes to the capture controller as
 * an echo-cancellation reference. The two threads share the track, the ring and the frame counters
 * under playbackWriteLock, and every scheduled task re-checks the epoch and generations it
 * captured, so work from a superseded session does nothing.
 */
package app.zaldeno.pcmstreamplayer

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.util.Base64
import android.util.Log

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

import io.github.jaredmdobson.concentus.OpusDecoder
import io.github.jaredmdobson.concentus.OpusPacketInfo
import org.json.JSONObject

// Continuous PCM stream player: a streamed AudioTrack fed by a dedicated
// feeder thread from a preallocated PCM ring buffer, with RMS metering and a
// short fade-in on every (re)start.
//
//   IDLE ──≥400ms buffered (or stream ended)──► PLAYING
//   PLAYING ──ring drained + stream marked ended──► IDLE
//   PLAYING ──ring drained, more may come──► REBUFFERING ──≥resume──► PLAYING
//
// "Ring drained + stream marked ended" (not underrun alone) is the drain
// signal: an underrun before the final chunk lands is a rebuffer, not the end.
class WordpalPCMStreamPlayerModule : Module() {
  /**
   * Read only when ensureTrackLocked builds a track: VOICE_CHAT gives voice-communication usage
   * with speech content, PLAYBACK gives media usage with music content, so a change only affects
   * the next track that is created.
   */
  internal enum class PlaybackMode { VOICE_CHAT, PLAYBACK }

  /**
   * evaluateStateLocked treats PREBUFFERING the same as IDLE; STOPPED is set by stopLocked and
   * turns back into IDLE as soon as new samples are appended.
   */
  private enum class State { IDLE, PREBUFFERING, PLAYING, REBUFFERING, STOPPED }

  /**
   * Epoch of the current session. Frame, end and reset requests that carry any other epoch are
   * dropped, and quiesceResourcesLocked sets it back to 0.
   */
  @Volatile internal var activeEpoch = 0L
  @Volatile private var audioManager: AudioManager? = null
  @Volatile private var audioTrack: AudioTrack? = null
  private var captureMonitor: ScheduledFuture<*>? = null
  @Volatile internal var currentProfile: String? = null
  /**
   * appendFrame accepts only generations at or above this value, and a higher one replaces the
   * current stream. The feeder does not render while this is 0 or less.
   */
  @Volatile internal var currentStreamGeneration = 0
  /**
   * Set on the queue by transitionToPlayingLocked and consumed on the feeder thread, so it is
   * volatile.
   */
  @Volatile private var fadeInRemaining = 0
  private var feeder: Thread? = null
  /**
   * Frames the feeder has read from the ring into its scratch buffer but not yet written to the
   * track; the poll adds them to the track backlog when deciding whether playback has drained.
   */
  private var feederPendingFrames = 0
  /**
   * Thread id recorded by the feeder itself when it starts, and 0 until then; it is used only to
   * report the thread's scheduling priority.
   */
  @Volatile private var feederThreadId = 0
  /**
   * Highest epoch applied so far. quiesceSession and setSessionIdle ignore older epochs, so a late
   * request cannot undo a newer one.
   */
  @Volatile internal var lastAppliedProfileEpoch = 0L
  /**
   * Makes invalidation happen at most once per epoch; recoverDuplexLocked also gives up for an
   * epoch recorded here.
   */
  private var lastInvalidatedEpoch = 0L
  /**
   * Last 24kHz input sample, carried between frames so the first midpoint of the next frame joins
   * the previous one. stopLocked zeroes it.
   */
  private var lastWirePcmSample = 0
  /**
   * Last non-null route ids seen by the capture monitor. They are cleared when the monitor
   * restarts, so its first reading never counts as a route change.
   */
  private var observedInputRoute: Int? = null
  private var observedOutputRoute: Int? = null
  private var opusDecoder: OpusDecoder? = null
  private var opusEncoder: OpusFrameEncoder? = null
  @Volatile internal var playbackDiagnostics: PlaybackDiagnostics? = null
  private var playbackDiagnosticsTask: ScheduledFuture<*>? = null
  /**
   * Pause/play retries for a stalled head under call-duplex, at most 2. Reset whenever the head
   * moves and on quiesce.
   */
  private var playbackRecoveryAttempts = 0
  private var pollTask: ScheduledFuture<*>? = null
  // Independent encoder for the realtime recorder path.
  private var realtimeOpusEncoder: OpusFrameEncoder? = null
  /**
   * Restart budget for duplex capture; a start time of 0 means no recovery window is open. Both
   * are cleared when capture is healthy with frames flowing, and on quiesce.
   */
  private var recoveryAttempts = 0
  private var recoveryStartedAt = 0L
  /**
   * Non-null while a restart step is scheduled; while set, it pauses the capture monitor and
   * blocks further recovery scheduling.
   */
  internal var recoveryTask: ScheduledFuture<*>? = null
  /**
   * Recorder generation that delivery resumes to after a device restart; 0 means none was
   * requested, and then delivery is not restarted.
   */
  internal var requestedRecorderGeneration = 0L
  /**
   * Feeder gate. It is true only from transitionToPlayingLocked until stop, idle or rebuffer, and
   * ownsFeederGeneration checks it, so clearing it also aborts writes already in progress.
   */
  @Volatile private var shouldRender = false
  @Volatile private var smoothedRms = 0f
  /**
   * Cleared whenever samples are appended, so an end mark only counts if no audio arrives after
   * it.
   */
  internal var streamEnded = false
  /**
   * Total frames written to the current track. Its low 32 bits minus the playback head give the
   * frames still queued in the track.
   */
  private var submittedTrackFrames = 0L
  /**
   * Set by the feeder when a ring read returns nothing; the poll uses it, together with an empty
   * ring, to choose between rebuffering and draining.
   */
  @Volatile private var underran = false

  private val sampleRate = 48_000
  // Raw PCM frames arrive at 24kHz and are upsampled 2x into the ring.
  private val wirePcmSampleRate = 24_000
  private val channelCount = 1

  // 60s ring at 48kHz mono, preallocated once.
  private val ringCapacity = sampleRate * 60
  /**
   * 48,000 × 60 = 2,880,000 samples. ring.write may store fewer than requested, which is why
   * diagnostics receive both counts.
   */
  private val ring = ShortRingBuffer(ringCapacity)

  /**
   * At 48kHz: start 19,200 frames (400ms), resume minimum 16,800 (350ms), maximum 72,000 (1.5s),
   * step 7,200 (150ms). After seven rebuffers the resume watermark is 67,200; the eighth reaches
   * the 72,000 cap.
   */
  private val startWatermarkFrames = (sampleRate * 0.40).toInt()
  private val resumeWatermarkMinFrames = (sampleRate * 0.35).toInt()
  private val resumeWatermarkMaxFrames = (sampleRate * 1.5).toInt()
  private val resumeWatermarkStepFrames = (sampleRate * 0.15).toInt()

  // Each rebuffer grows the resume watermark by one step, capped at the max;
  // reset on stop and drain.
  private var resumeWatermarkFrames = resumeWatermarkMinFrames

  /**
   * 960 frames, i.e. 20ms.
   */
  private val fadeInFrames = (sampleRate * 0.02).toInt()

  // Serial queue: all state-machine work runs here.
  private val queue = Executors.newSingleThreadScheduledExecutor()

  /**
   * Changed only by code running on the queue.
   */
  private var state = State.IDLE
  @Volatile internal var playbackMode: PlaybackMode = PlaybackMode.PLAYBACK
  /**
   * Captured in capture identities, poll tasks and feeder snapshots, and compared on every check,
   * so work stamped with an older value is ignored.
   */
  @Volatile internal var engineGeneration = 1
  /**
   * Cleared in OnDestroy. This ends the feeder loop, makes later queued actions reject, and
   * suppresses events.
   */
  @Volatile private var alive = true

  // Guards the track, the ring reads and the submitted/pending frame counters
  // shared between the queue and the feeder thread.
  private val playbackWriteLock = Any()
  /**
   * Reset at every start, stop and retry; the poll asks it whether the head has stalled while work
   * is pending.
   */
  private val playbackProgress = PlaybackProgressMonitor()
  /**
   * -1 means no head has been seen yet, so the first poll always counts as movement and clears the
   * retry count.
   */
  private var lastObservedPlaybackHead = -1L

  /**
   * Capture callbacks are posted onto the serial queue only while the module is alive. Mic data
   * and diagnostics go to the emitters below, and recovery requests go to recoverDuplexLocked, so
   * all of them run in queue order.
   */
  internal val duplexCapture =
    DuplexCaptureController(
      AndroidDuplexCaptureFactory(),
      { action -> if (alive) queue.execute { action() } },
      ::emitMicData,
      ::emitDiagnostic,
      { identity, reason -> recoverDuplexLocked(identity, reason) },
    )

  /**
   * 5,760 samples is 120ms at 48kHz, the largest Opus frame. opusOut is reused by every decode, so
   * decoded samples are copied into the ring before the next decode starts.
   */
  private val opusMaxFrameSamples = 5760
  private val opusOut = ShortArray(opusMaxFrameSamples)

  override fun definition() = ModuleDefinition {
    Name("WordpalPCMStreamPlayer")

    Events(
      "onPlaybackState",
      "onMicData",
      "onDiagnosticEvent",
      "onAudioProfileInvalidated",
    )

    // Starts the single feeder thread, which idles until shouldRender is set.
    OnCreate {
      alive = true
      startFeeder()
    }

    // alive is cleared first so the feeder exits and later actions reject. Cleanup is queued
    // before shutdown because shutdown refuses new tasks but still runs ones already submitted.
    // The interrupt wakes the feeder from its sleep so it can see alive is false.
    OnDestroy {
      alive = false
      queue.execute(AudioCleanupTask(this@WordpalPCMStreamPlayerModule))
      feeder?.interrupt()
      queue.shutdown()
    }

    AsyncFunction("startBackgroundCall") { transitionEpoch: Long, title: String, body: String, promise: Promise ->
      onAudioQueue(promise, ForegroundStartTask(this@WordpalPCMStreamPlayerModule, transitionEpoch, title, body))
    }

    AsyncFunction("stopBackgroundCall") { transitionEpoch: Long, promise: Promise ->
      onAudioQueue(promise, ForegroundStopTask(this@WordpalPCMStreamPlayerModule, transitionEpoch))
    }

    // The promise resolves with the diagnostic snapshot taken after the profile is applied.
    AsyncFunction("setSessionProfile") { profile: String, transitionEpoch: Long, promise: Promise ->
      onAudioQueue(promise) {
        ProfileApplyTask(profile, transitionEpoch, this@WordpalPCMStreamPlayerModule).invoke()
        diagnosticInfoLocked()
      }
    }

    // An epoch equal to the last applied one is accepted, so repeating a request is allowed. Older
    // epochs resolve the promise without doing anything.
    AsyncFunction("quiesceSession") { transitionEpoch: Long, promise: Promise ->
      onAudioQueue(promise) {
        if (transitionEpoch >= lastAppliedProfileEpoch) {
          lastAppliedProfileEpoch = transitionEpoch
          quiesceResourcesLocked()
        }
      }
    }

    // Unlike quiesce, this only stops playback, with a "stopped" event, and clears the profile;
    // capture and the track are left as they are.
    AsyncFunction("setSessionIdle") { transitionEpoch: Long, promise: Promise ->
      onAudioQueue(promise) {
        if (transitionEpoch >= lastAppliedProfileEpoch) {
          lastAppliedProfileEpoch = transitionEpoch
          stopLocked(true)
          currentProfile = null
        }
      }
    }

    AsyncFunction("startMicCaptureWithMode") { captureSampleRate: Int, mode: String, transitionEpoch: Long, recorderGeneration: Long, promise: Promise ->
      onAudioQueue(
        promise,
        DuplexStartTask(mode, this@WordpalPCMStreamPlayerModule, transitionEpoch, captureSampleRate, recorderGeneration),
      )
    }

    AsyncFunction("stopMicCapture") { recorderGeneration: Long, transitionEpoch: Long, promise: Promise ->
      onAudioQueue(promise, DuplexStopTask(transitionEpoch, this@WordpalPCMStreamPlayerModule, recorderGeneration))
    }

    // Takes the write lock so counters shared with the feeder are read together.
    AsyncFunction("getDiagnosticInfo") { promise: Promise ->
      onAudioQueue(promise) { synchronized(playbackWriteLock) { diagnosticInfoLocked() } }
    }

    // The first argument is ignored. Enqueue accounting and the timestamp are taken on the calling
    // thread before the queue hop, so queue latency is measured; accounting happens only when the
    // current diagnostics already own this epoch and generation.
    AsyncFunction("appendFrame") { _: Int, codec: Int, data: ByteArray, transitionEpoch: Long, streamGeneration: Int ->
      val diagnostics = playbackDiagnostics?.takeIf {
        it.owns(transitionEpoch, streamGeneration)
      }
      diagnostics?.enqueued(data.size)
      val queuedAtNs = System.nanoTime()
      queue.execute {
        // Drops frames from another epoch or an older generation. For example, with current
        // generation 3, a frame with generation 2 is dropped here.
        if (transitionEpoch != activeEpoch || streamGeneration < currentStreamGeneration) return@execute
        // A newer generation, such as 4 when the current one is 3, first stops the old stream
        // silently (ring cleared, state STOPPED) and is then adopted. A fresh diagnostics object
        // is created if none owns this pair.
        if (streamGeneration != currentStreamGeneration || diagnostics == null) {
          if (streamGeneration != currentStreamGeneration) {
            stopLocked(false)
            currentStreamGeneration = streamGeneration
          }
          if (playbackDiagnostics?.owns(transitionEpoch, streamGeneration) != true) {
            playbackDiagnostics = PlaybackDiagnostics(transitionEpoch, engineGeneration, streamGeneration)
            startPlaybackDiagnosticsLocked()
          }
        }
        QueuedFrameAppender(
          transitionEpoch, this@WordpalPCMStreamPlayerModule, streamGeneration, diagnostics, queuedAtNs, data, codec,
        ).run()
      }
    }

    // When construction throws, the encoder stays null and false is returned; opusEncode then
    // returns an empty list.
    AsyncFunction("opusEncoderInit") { sampleRate: Int, frameSamples: Int, bitrate: Int ->
      opusEncoder =
        try {
          OpusFrameEncoder(sampleRate, frameSamples, bitrate)
        } catch (error: Exception) {
          null
        }
      opusEncoder != null
    }

    AsyncFunction("opusEncode") { bytes: ByteArray ->
      opusEncoder?.encode(bytes) ?: emptyList()
    }

    AsyncFunction("opusEncoderReset") { opusEncoder?.reset() }

    AsyncFunction("opusEncoderDestroy") { opusEncoder = null }

    // A separate instance, so resetting or destroying one encoder never touches the other's state.
    AsyncFunction("realtimeOpusEncoderInit") { sampleRate: Int, frameSamples: Int, bitrate: Int ->
      realtimeOpusEncoder =
        try {
          OpusFrameEncoder(sampleRate, frameSamples, bitrate)
        } catch (error: Exception) {
          null
        }
      realtimeOpusEncoder != null
    }

    AsyncFunction("realtimeOpusEncode") { bytes: ByteArray ->
      realtimeOpusEncoder?.encode(bytes) ?: emptyList()
    }

    AsyncFunction("realtimeOpusEncoderReset") { realtimeOpusEncoder?.reset() }
    AsyncFunction("realtimeOpusEncoderDestroy") { realtimeOpusEncoder = null }

    // Fire-and-forget: the call returns before the queued task runs.
    AsyncFunction("markStreamEnded") { transitionEpoch: Long, streamGeneration: Int ->
      queue.execute(StreamEndedTask(transitionEpoch, this@WordpalPCMStreamPlayerModule, streamGeneration))
    }

    AsyncFunction("stop") { transitionEpoch: Long, streamGeneration: Int ->
      queue.execute(StopStreamTask(transitionEpoch, this@WordpalPCMStreamPlayerModule, streamGeneration))
    }

    // Stops playback with an event only when the epoch matches and the generation is not older
    // than the current one.
    AsyncFunction("reset") { transitionEpoch: Long, streamGeneration: Int ->
      queue.execute {
        if (transitionEpoch == activeEpoch && streamGeneration >= currentStreamGeneration) {
          stopLocked(true)
        }
      }
    }

    AsyncFunction("isPlaying") { state == State.PLAYING }

    // Counts only ring contents, not frames already in the track; for example, 24,000 frames gives
    // 500ms.
    AsyncFunction("getBufferedMs") {
      ring.available().toDouble() / sampleRate * 1000.0
    }

    AsyncFunction("getPositionMs") { positionMs() }

    AsyncFunction("getPlaybackRms") { smoothedRms.toDouble() }
  }

  // Runs the action on the serial queue and settles the promise with its
  // result; failures are reported as ERR_AUDIO_SESSION.
  private fun onAudioQueue(promise: Promise, action: () -> Any?) {
    // The outer catch handles execute rejecting work after shutdown. The inner check rejects
    // actions that reach the queue after destroy.
    try {
      queue.execute {
        try {
          check(alive) { "audio module is destroyed" }
          promise.resolve(action())
        } catch (error: Exception) {
          emitDiagnostic(
            "android_audio_operation_failed",
            mapOf(
              "transitionEpoch" to lastAppliedProfileEpoch,
              "reason" to (error.message ?: "audio operation failed"),
            ),
          )
          promise.reject(CodedException("ERR_AUDIO_SESSION", error.message ?: "audio operation failed", error))
        }
      }
    } catch (error: Exception) {
      promise.reject(CodedException("ERR_AUDIO_SESSION", "audio queue unavailable", error))
    }
  }

  /**
   * Drops samples whose identity is no longer current or whose delivery the capture controller no
   * longer accepts.
   */
  internal fun emitMicData(identity: CaptureIdentity, samples: ShortArray, rate: Int) {
    if (!alive ||
      identity.transitionEpoch != activeEpoch ||
      identity.engineGeneration != engineGeneration ||
      !duplexCapture.isDeliveryCurrent(identity)
    ) return
    // Little-endian 16-bit PCM.
    val byteCount = samples.size * 2
    val bytes = ByteArray(byteCount)
    for (i in samples.indices) {
      val sample = samples[i].toInt()
      // Low byte first. For example, sample -2 (0xFFFE) becomes bytes 0xFE then 0xFF.
      bytes[i * 2] = sample.toByte()
      bytes[i * 2 + 1] = (sample shr 8).toByte()
    }
    // sampleRate and nativeSampleRate both report the capture rate passed in.
    sendEvent(
      "onMicData",
      identity.fields() + mapOf(
        "base64" to Base64.encodeToString(bytes, Base64.NO_WRAP),
        "sampleRate" to rate,
        "nativeSampleRate" to rate,
        "bytes" to byteCount,
      ),
    )
  }

  /**
   * Send failures are logged and swallowed, so emitting a diagnostic never throws into its caller.
   */
  internal fun emitDiagnostic(
    event: String,
    data: Map<String, Any?>,
  ) {
    if (!alive) return
    try {
      sendEvent(
        "onDiagnosticEvent",
        mapOf(
          "event" to event,
          "data" to data,
        ),
      )
    } catch (error: Exception) {
      Log.w("WordpalPCMStreamPlayer", "audio diagnostic delivery failed", error)
    }
  }

  /**
   * Kotlin map plus lets later maps win: module fields override same-named capture fields, and the
   * playback diagnostics snapshot overrides both. Callers that race the feeder should hold
   * playbackWriteLock.
   */
  internal fun diagnosticInfoLocked(): Map<String, Any?> =
    duplexCapture.snapshot() + mapOf(
      "diagnosticsVersion" to 1,
      "audioDeviceBackend" to if (duplexCapture.usesSoftwareAec()) "webrtc-aec3" else "none",
      "profile" to (currentProfile ?: "idle"),
      "transitionEpoch" to activeEpoch,
      "engineGeneration" to engineGeneration,
      "streamGeneration" to currentStreamGeneration,
      "manufacturer" to Build.MANUFACTURER,
      "model" to Build.MODEL,
      "sdkInt" to Build.VERSION.SDK_INT,
      "audioMode" to audioManager?.mode,
      "outputRouteId" to audioTrack?.routedDevice?.id,
      "outputRouteType" to audioTrack?.routedDevice?.type,
      "playbackMode" to if (playbackMode == PlaybackMode.VOICE_CHAT) "voiceChat" else "playback",
      "playbackState" to state.name,
      // The playback head is an unsigned 32-bit frame counter.
      "playbackHeadFrames" to (audioTrack?.let { it.playbackHeadPosition.toLong() and 0xffffffffL } ?: 0L),
      "submittedTrackFrames" to submittedTrackFrames,
      "feederPendingFrames" to feederPendingFrames,
      "playbackBufferedMs" to (ring.available().toDouble() / sampleRate * 1000.0),
      "trackBufferSizeFrames" to audioTrack?.bufferSizeInFrames,
      "trackStartThresholdFrames" to
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          // The start threshold can only be read from Android 12 (S) on; older releases report the
          // buffer size instead.
          audioTrack?.startThresholdInFrames
        } else {
          audioTrack?.bufferSizeInFrames
        },
      "mediaVolume" to audioManager?.getStreamVolume(AudioManager.STREAM_MUSIC),
      "playbackSampleRate" to sampleRate,
      "trackUnderrunCount" to audioTrack?.underrunCount,
      // Sampled via the feeder's tid captured at thread start.
      "feederThreadPriority" to
        try {
          // The lookup can throw if the thread is gone, and that case is reported as null.
          if (feederThreadId > 0) android.os.Process.getThreadPriority(feederThreadId) else null
        } catch (error: Exception) {
          null
        },
    ) + (playbackDiagnostics?.snapshot() ?: emptyMap())

  /** Stable playback jsonl intended for file logs/crash exports. */
  internal fun emitPlaybackSummaryLocked(reason: String) {
    // Returns at once when no diagnostics object exists. The lock is reentrant, so calling this
    // from stopLocked, which already holds it, does not deadlock.
    val ownerDiagnostics = playbackDiagnostics ?: return
    try {
      val diagnosticsInfo = synchronized(playbackWriteLock) { diagnosticInfoLocked() }
      val diagnostics = diagnosticsInfo + mapOf(
        "reason" to reason,
        "transitionEpoch" to ownerDiagnostics.transitionEpoch,
        "engineGeneration" to ownerDiagnostics.engineGeneration,
        "streamGeneration" to ownerDiagnostics.streamGeneration,
      )
      val summaryKeys = setOf(
        "profile", "playbackState", "playbackSampleRate", "playbackHeadFrames",
        "submittedTrackFrames", "feederPendingFrames", "playbackBufferedMs", "trackBufferSizeFrames",
        "trackStartThresholdFrames", "trackUnderrunCount", "feederThreadPriority",
        "renderBackpressureChecks", "softwareAecFault", "reason", "transitionEpoch", "engineGeneration",
        "streamGeneration",
      )
      // The owner snapshot is added after filtering, so all of its keys reach the log line. The
      // event at the end carries the full unfiltered map.
      val summary = diagnostics.filterKeys { it in summaryKeys } + ownerDiagnostics.snapshot()
      Log.i("ZaldenoAudioDiag", JSONObject(summary).toString())
      emitDiagnostic("android_playback_summary", diagnostics)
    } catch (error: Exception) {
      Log.w("ZaldenoAudioDiag", "playback diagnostics unavailable", error)
    }
  }

  /**
   * Returns early if a task already exists, even if it belongs to an older diagnostics object. The
   * tick compares identity with the captured object, so a replaced object gets no summaries from
   * it.
   */
  private fun startPlaybackDiagnosticsLocked() {
    if (playbackDiagnosticsTask != null) return
    // Bound to the diagnostics object it was started for.
    val capturedDiagnostics = playbackDiagnostics ?: return
    playbackDiagnosticsTask =
      queue.scheduleWithFixedDelay(
        {
          if (playbackDiagnostics === capturedDiagnostics && audioTrack != null) {
            emitPlaybackSummaryLocked("interval")
          }
        },
        1,
        1,
        TimeUnit.SECONDS,
      )
  }

  /**
   * cancel(false) lets a tick that is already running finish.
   */
  private fun stopPlaybackDiagnosticsLocked() {
    playbackDiagnosticsTask?.cancel(false)
    playbackDiagnosticsTask = null
  }

  /**
   * Replaces any earlier monitor and samples capture health once a second. The identity carries
   * recorder generation 0, and ticks are skipped outside call-duplex, after an epoch change, or
   * while a restart is pending.
   */
  internal fun startCaptureMonitorLocked() {
    captureMonitor?.cancel(false)
    observedInputRoute = null
    observedOutputRoute = null
    val attempt = CaptureIdentity(activeEpoch, engineGeneration, 0L)
    var lastFrameCount = -1L
    var stalledChecks = 0
    captureMonitor =
      queue.scheduleAtFixedRate(
        {
          if (currentProfile != "call-duplex" ||
            activeEpoch != attempt.transitionEpoch ||
            recoveryTask != null
          ) return@scheduleAtFixedRate
          try {
            val diagnostics = diagnosticInfoLocked()
            val inputRoute = diagnostics["inputRouteId"] as? Int
            val outputRoute = diagnostics["outputRouteId"] as? Int
            val frames = (diagnostics["capturedFrames"] as? Number)?.toLong() ?: 0L
            // The first reading is compared against -1, so it never counts. Three readings in a
            // row with the same captured-frame total, about 3s with no new frames, mark the
            // callbacks as stalled.
            stalledChecks = if (frames == lastFrameCount) stalledChecks + 1 else 0
            lastFrameCount = frames

            val previousInput = observedInputRoute
            val previousOutput = observedOutputRoute
            // A change of input counts even when the new input is unknown (null); a change of
            // output counts only when the new output is known.
            val routeChanged =
              (previousInput != null && inputRoute != previousInput) ||
                (previousOutput != null && outputRoute != null && outputRoute != previousOutput)
            if (inputRoute != null) observedInputRoute = inputRoute
            if (outputRoute != null) observedOutputRoute = outputRoute
            if (routeChanged) {
              emitDiagnostic("android_media_route_changed", diagnostics)
            }

            // Any mode other than MODE_NORMAL means another call owns the audio mode.
            val mediaModeOwned = diagnostics["audioMode"] == AudioManager.MODE_NORMAL
            val callbackStalled = stalledChecks >= 3
            val healthy =
              diagnostics["aecEnabled"] == true &&
                diagnostics["captureSilenced"] != true &&
                mediaModeOwned &&
                !callbackStalled

            if (healthy) {
              // Frames are flowing again: the recovery budget starts over.
              if (frames > 0L && stalledChecks == 0) {
                recoveryStartedAt = 0L
                recoveryAttempts = 0
              }
              return@scheduleAtFixedRate
            }
            emitDiagnostic("android_duplex_health_failed", diagnostics)
            // Reasons are checked in order: lost audio mode first, then stalled callbacks, then
            // the fallback.
            val reason =
              when {
                !mediaModeOwned -> "AUDIO_SESSION_FAILED: audio mode taken by another call"
                callbackStalled -> "duplex capture callbacks stalled"
                else -> "voice processing unavailable"
              }
            // The recorder generation comes from the snapshot, so recovery stops delivery for the
            // recorder that is actually running.
            recoverDuplexLocked(
              attempt.copy(
                recorderGeneration = (diagnostics["recorderGeneration"] as? Number)?.toLong() ?: 0L,
              ),
              reason,
            )
          } catch (error: Exception) {
            // If the health check itself throws, capture is invalidated directly, with no restart
            // attempt.
            invalidateDuplexLocked(attempt, error.message ?: "duplex health check failed")
          }
        },
        1,
        1,
        TimeUnit.SECONDS,
      )
  }

  /**
   * Ignores stale identities and repeat calls for the same epoch. The epoch is recorded before
   * cleanup so re-entrant calls during quiesce return early. Quiesce zeroes activeEpoch, so the
   * event's fields come from the identity, and the event is sent even if cleanup fails.
   */
  internal fun invalidateDuplexLocked(identity: CaptureIdentity, reason: String) {
    if (identity.transitionEpoch != activeEpoch ||
      identity.engineGeneration != engineGeneration ||
      lastInvalidatedEpoch == identity.transitionEpoch
    ) return
    lastInvalidatedEpoch = identity.transitionEpoch
    try {
      quiesceResourcesLocked()
    } catch (error: Exception) {
      emitDiagnostic("android_duplex_cleanup_failed", identity.fields() + mapOf("reason" to error.message))
    }
    sendEvent("onAudioProfileInvalidated", identity.fields() + mapOf("reason" to reason))
  }

  // Software-AEC capture gets up to two device restarts within 15s before the
  // profile is invalidated; without software AEC it is invalidated at once.
  private fun recoverDuplexLocked(identity: CaptureIdentity, reason: String) {
    if (identity.transitionEpoch != activeEpoch ||
      identity.engineGeneration != engineGeneration ||
      currentProfile != "call-duplex" ||
      recoveryTask != null ||
      lastInvalidatedEpoch == identity.transitionEpoch
    ) return
    if (!duplexCapture.usesSoftwareAec()) {
      invalidateDuplexLocked(identity, reason)
      return
    }
    // The first failure opens the window. A restart is attempted only while fewer than 2 have been
    // made and less than 15s has passed since the window opened. A deferred retry at the mode
    // check below does not use up an attempt, so a lost audio mode keeps rescheduling every 500ms
    // until 15s pass, and then capture is invalidated.
    val now = SystemClock.elapsedRealtime()
    if (recoveryStartedAt == 0L) recoveryStartedAt = now
    if (now - recoveryStartedAt >= 15_000L || recoveryAttempts >= 2) {
      invalidateDuplexLocked(identity, reason)
      return
    }
    // Uses the larger of the identity's generation and the controller's, so stopDelivery targets
    // the newest recorder.
    val recorderGeneration = maxOf(
      identity.recorderGeneration,
      (duplexCapture.snapshot()["recorderGeneration"] as? Number)?.toLong() ?: 0L,
    )
    duplexCapture.stopDelivery(identity.copy(recorderGeneration = recorderGeneration))
    emitDiagnostic(
      "android_duplex_recovery_scheduled",
      identity.fields() + mapOf("reason" to reason, "attempt" to recoveryAttempts),
    )
    // Waits 500ms before restarting; the first check inside the task clears recoveryTask so a
    // failure can schedule again.
    recoveryTask = queue.schedule(
      Runnable {
        recoveryTask = null
        if (identity.transitionEpoch != activeEpoch ||
          identity.engineGeneration != engineGeneration ||
          currentProfile != "call-duplex"
        ) return@Runnable
        val manager = ensureAudioManager()
        if (manager == null ||
          manager.mode != AudioManager.MODE_NORMAL ||
          duplexCapture.snapshot()["captureSilenced"] == true
        ) {
          recoverDuplexLocked(identity.copy(recorderGeneration = recorderGeneration), reason)
          return@Runnable
        }
        recoveryAttempts++
        try {
          // Restarts with a fresh identity built from the current epoch and engine generation.
          // Delivery to the recorder resumes 300ms later, in the nested task.
          duplexCapture.restartDevice(16_000, CaptureIdentity(activeEpoch, engineGeneration, 0L), 750L)
          recoveryTask = queue.schedule(
            Runnable {
              recoveryTask = null
              if (identity.transitionEpoch != activeEpoch ||
                identity.engineGeneration != engineGeneration ||
                currentProfile != "call-duplex"
              ) return@Runnable
              try {
                val requested = requestedRecorderGeneration
                if (requested > 0L) {
                  duplexCapture.startDelivery(identity.copy(recorderGeneration = requested))
                }
                emitDiagnostic(
                  "android_duplex_recovered",
                  identity.fields() + mapOf("attempt" to recoveryAttempts),
                )
              } catch (error: Exception) {
                recoverDuplexLocked(identity, error.message ?: reason)
              }
            },
            300L,
            TimeUnit.MILLISECONDS,
          )
        } catch (error: Exception) {
          recoverDuplexLocked(identity.copy(recorderGeneration = recorderGeneration), error.message ?: reason)
        }
      },
      500L,
      TimeUnit.MILLISECONDS,
    )
  }

  /** Tears down every call-owned resource and clears the active session. */
  internal fun quiesceResourcesLocked() {
    // The foreground service is stopped with the epoch before it is zeroed. Capture is stopped
    // before the track is released, and the release in finally still runs if capture stop throws;
    // that exception then reaches the caller.
    appContext.reactContext?.let { ForegroundCallService.stop(it, activeEpoch) }
    recoveryTask?.cancel(false)
    recoveryTask = null
    recoveryStartedAt = 0L
    recoveryAttempts = 0
    requestedRecorderGeneration = 0L
    playbackRecoveryAttempts = 0
    lastObservedPlaybackHead = -1L
    activeEpoch = 0L
    currentProfile = null
    currentStreamGeneration = 0
    captureMonitor?.cancel(false)
    captureMonitor = null
    stopLocked(false)
    try {
      duplexCapture.stop()
    } finally {
      releaseTrackLocked()
    }
  }

  // codec 0: raw 24kHz 16-bit PCM, codec 1: Opus.
  internal fun appendFrameLocked(codec: Int, data: ByteArray) {
    val decodeStartedAt = System.nanoTime()
    when (codec) {
      0 -> {
        // Each wire sample becomes two frames. For example, a 960-byte frame is 480 wire samples,
        // which becomes 960 frames.
        val decodedFrames = data.size / 2 * (sampleRate / wirePcmSampleRate)
        playbackDiagnostics?.decoded(decodedFrames, decodedFrames, System.nanoTime() - decodeStartedAt)
        appendPcmBytesLocked(data)
      }
      1 -> {
        val decoder = ensureDecoder()
        if (decoder == null) {
          playbackDiagnostics?.decodeFailed("opus decoder unavailable", System.nanoTime() - decodeStartedAt)
          return
        }
        val declaredSamples =
          try {
            // Sample count read from the packet header at 48kHz; it is null when the header cannot
            // be read, and decoding still goes ahead.
            OpusPacketInfo.getNumSamples(data, 0, data.size, sampleRate)
          } catch (error: Exception) {
            null
          }
        val decoded =
          try {
            // FEC is off, and the output is limited to the 5,760-sample scratch buffer.
            decoder.decode(data, 0, data.size, opusOut, 0, opusMaxFrameSamples, false)
          } catch (error: Exception) {
            playbackDiagnostics?.decodeFailed(
              "${error.javaClass.simpleName}: ${error.message}",
              System.nanoTime() - decodeStartedAt,
            )
            return
          }
        // A count of zero or less is recorded as a decode failure, and nothing is appended.
        if (decoded > 0) {
          playbackDiagnostics?.decoded(decoded, declaredSamples, System.nanoTime() - decodeStartedAt)
          appendPcmShortsLocked(opusOut, decoded)
          return
        }
        playbackDiagnostics?.decodeFailed(
          "invalid decoded sample count $decoded",
          System.nanoTime() - decodeStartedAt,
        )
      }
      else -> {
        playbackDiagnostics?.decodeFailed("unsupported codec $codec", System.nanoTime() - decodeStartedAt)
      }
    }
  }

  // Upsamples 24kHz wire PCM 2x: each input sample is preceded by the
  // midpoint to the previous one (carried across frames).
  private fun appendPcmBytesLocked(data: ByteArray) {
    // An odd trailing byte is dropped by the division.
    if (data.size < 2) return
    val wireSamples = data.size / 2
    val factor = sampleRate / wirePcmSampleRate
    val outCount = wireSamples * factor
    val out = ShortArray(outCount)
    var previous = lastWirePcmSample
    var byteIndex = 0
    var outIndex = 0
    for (i in 0 until wireSamples) {
      // The low byte is masked and the high byte keeps its sign, giving signed little-endian
      // 16-bit.
      val sample = ((data[byteIndex].toInt() and 0xff) or (data[byteIndex + 1].toInt() shl 8)).toShort()
      // Arithmetic shift rounds toward negative infinity. For example, previous 100 and sample 300
      // give 200 then 300, while previous -2 and sample -1 give -2. Only two outputs are written
      // per input, so this relies on factor being 2.
      out[outIndex] = ((previous + sample) shr 1).toShort()
      out[outIndex + 1] = sample
      byteIndex += 2
      outIndex += factor
      previous = sample.toInt()
    }
    lastWirePcmSample = previous
    appendPcmShortsLocked(out, outCount)
  }

  /**
   * Creates the track on first audio, moves STOPPED back to IDLE so playback can start again, and
   * withdraws any earlier end mark before re-evaluating.
   */
  private fun appendPcmShortsLocked(src: ShortArray, count: Int) {
    if (count <= 0) return
    ensureTrackLocked()
    val written = ring.write(src, count)
    playbackDiagnostics?.ringWritten(count, written, ring.available())
    if (state == State.STOPPED) state = State.IDLE
    streamEnded = false
    evaluateStateLocked()
  }

  /**
   * Caches the decoder. When construction fails, it stays null and is tried again on the next Opus
   * frame.
   */
  private fun ensureDecoder(): OpusDecoder? {
    opusDecoder?.let { return it }
    val decoder =
      try {
        OpusDecoder(sampleRate, channelCount)
      } catch (error: Exception) {
        null
      }
    opusDecoder = decoder
    return decoder
  }

  /**
   * Decide whether enough is buffered to start/resume playback. A stream that
   * already marked itself ended plays whatever is left, or goes idle when
   * nothing is left.
   */
  internal fun evaluateStateLocked() {
    // Example: in IDLE and not ended, 19,199 buffered frames keep waiting and 19,200 start
    // playback. Once ended, even 10 frames start playback so the tail is heard. PLAYING is handled
    // by the poll.
    val buffered = ring.available()
    when (state) {
      State.IDLE, State.PREBUFFERING -> {
        if (buffered >= startWatermarkFrames || (streamEnded && buffered > 0)) {
          transitionToPlayingLocked()
        } else if (streamEnded && buffered == 0) {
          emitIdleLocked()
        }
      }
      State.REBUFFERING -> {
        if (buffered >= resumeWatermarkFrames || (streamEnded && buffered > 0)) {
          transitionToPlayingLocked()
        } else if (streamEnded && buffered == 0) {
          emitIdleLocked()
        }
      }
      State.PLAYING, State.STOPPED -> { /* no-op */ }
    }
  }

  /**
   * The fade-in, underrun flag and stall monitor are reset before the feeder is enabled. A failing
   * play() is ignored and the state still becomes PLAYING; the poll's stall check is what notices
   * a head that never moves.
   */
  private fun transitionToPlayingLocked() {
    playbackDiagnostics?.playing(System.nanoTime())
    fadeInRemaining = fadeInFrames
    underran = false
    shouldRender = true
    playbackProgress.reset()
    try {
      audioTrack?.play()
    } catch (error: Exception) {
    }
    state = State.PLAYING
    startPollLocked()
    emitState("playing")
  }

  /**
   * Only one poll runs at a time. Its captured epoch and generations make ticks from an earlier
   * stream return at once.
   */
  private fun startPollLocked() {
    if (pollTask != null) return
    val expectedEpoch = activeEpoch
    val expectedGeneration = engineGeneration
    val expectedStreamGeneration = currentStreamGeneration
    pollTask = queue.scheduleWithFixedDelay(
      { pollTickLocked(expectedEpoch, expectedGeneration, expectedStreamGeneration) },
      40L,
      40L,
      TimeUnit.MILLISECONDS,
    )
  }

  private fun stopPollLocked() {
    pollTask?.cancel(false)
    pollTask = null
  }

  private fun pollTickLocked(expectedEpoch: Long, expectedGeneration: Int, expectedStreamGeneration: Int) {
    if (activeEpoch != expectedEpoch ||
      engineGeneration != expectedGeneration ||
      currentStreamGeneration != expectedStreamGeneration ||
      state != State.PLAYING
    ) return
    val available = ring.available()
    val trackPendingFrames = synchronized(playbackWriteLock) {
      val track = audioTrack
      // The playback head is masked to an unsigned 32-bit value.
      val head = if (track != null) track.playbackHeadPosition.toLong() and 0xffffffffL else 0L
      if (head != lastObservedPlaybackHead) {
        lastObservedPlaybackHead = head
        playbackRecoveryAttempts = 0
      }
      // Frames written to the track but not yet played (unsigned 32-bit math),
      // plus frames the feeder has read from the ring but not yet written.
      val pending = (((submittedTrackFrames and 0xffffffffL) - head) and 0xffffffffL) + feederPendingFrames
      // A stall is only considered while there is work to play, in the track, in the feeder or in
      // the ring.
      if (playbackProgress.isStalled(head, pending > 0L || available > 0, SystemClock.elapsedRealtime())) {
        emitDiagnostic("android_playback_stalled", diagnosticInfoLocked())
        // Under call-duplex, two pause/play retries are allowed before invalidation; in any other
        // profile the first stall invalidates.
        if (currentProfile == "call-duplex" && playbackRecoveryAttempts < 2) {
          playbackRecoveryAttempts += 1
          try {
            audioTrack?.pause()
            audioTrack?.play()
          } catch (error: Exception) {
            emitDiagnostic("android_playback_recovery_failed", mapOf("reason" to error.message))
          }
          playbackProgress.reset()
          return
        }
        invalidateDuplexLocked(
          CaptureIdentity(expectedEpoch, expectedGeneration, 0L),
          "AUDIO_PLAYBACK_FAILED: playback head stalled",
        )
        return
      }
      pending
    }
    // Acts only when the feeder saw an empty ring and the ring is still empty.
    if (!underran || available != 0) return
    // Not ended: pauses the track, switches to REBUFFERING and raises the resume watermark by one
    // step, capped at the maximum.
    if (!streamEnded) {
      shouldRender = false
      underran = false
      try {
        audioTrack?.pause()
      } catch (error: Exception) {
      }
      state = State.REBUFFERING
      playbackDiagnostics?.rebuffered()
      resumeWatermarkFrames = minOf(resumeWatermarkMaxFrames, resumeWatermarkFrames + resumeWatermarkStepFrames)
      emitState("rebuffering")
      emitPlaybackSummaryLocked("rebuffering")
      return
    }
    // Ended: goes idle only once the track has played everything written to it; otherwise the next
    // tick checks again.
    if (trackPendingFrames <= 0L) {
      emitIdleLocked()
    }
  }

  private fun ensureTrackLocked() {
    if (audioTrack != null) return
    val minBufferSize = AudioTrack.getMinBufferSize(
      sampleRate,
      AudioFormat.CHANNEL_OUT_MONO,
      AudioFormat.ENCODING_PCM_16BIT,
    )
    // At least 200ms: 9,600 frames × 2 bytes = 19,200 bytes, or the platform minimum if that is
    // larger.
    val bufferSizeBytes = maxOf(minBufferSize, (sampleRate * 0.2).toInt() * 2)
    val voiceChat = playbackMode == PlaybackMode.VOICE_CHAT
    val usage = if (voiceChat) AudioAttributes.USAGE_VOICE_COMMUNICATION else AudioAttributes.USAGE_MEDIA
    val contentType = if (voiceChat) AudioAttributes.CONTENT_TYPE_SPEECH else AudioAttributes.CONTENT_TYPE_MUSIC
    val track = AudioTrack.Builder()
      .setAudioAttributes(AudioAttributes.Builder().setUsage(usage).setContentType(contentType).build())
      .setAudioFormat(
        AudioFormat.Builder()
          .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
          .setSampleRate(sampleRate)
          .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
          .build(),
      )
      .setBufferSizeInBytes(bufferSizeBytes)
      .setTransferMode(AudioTrack.MODE_STREAM)
      .build()
    try {
      if (duplexCapture.usesSoftwareAec()) {
        // Keep the track shallow (>=80ms) so the AEC render reference stays close to what is heard.
        val targetFrames = maxOf(minBufferSize / 2, sampleRate * 80 / 1000)
        track.setBufferSizeInFrames(targetFrames)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          track.setStartThresholdInFrames(targetFrames)
        }
        val startThreshold =
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) track.startThresholdInFrames else track.bufferSizeInFrames
        // The controller is given the larger of the buffer size and the start threshold as its
        // render capacity.
        duplexCapture.configureRenderCapacity(maxOf(track.bufferSizeInFrames, startThreshold))
      }
    } catch (error: Exception) {
      // Releases the native track before rethrowing, so a failed setup leaves no track behind.
      track.release()
      throw error
    }
    // The track is published only after it is fully configured, so the feeder never sees a
    // half-built track.
    audioTrack = track
    emitDiagnostic("android_playback_track_created", diagnosticInfoLocked())
    startPlaybackDiagnosticsLocked()
  }

  /**
   * Runs under the write lock so the feeder cannot write to a track that is being released. It
   * also drops playback diagnostics and the render reference; pause, flush, stop and release
   * errors are ignored.
   */
  internal fun releaseTrackLocked() {
    synchronized(playbackWriteLock) {
      stopPlaybackDiagnosticsLocked()
      playbackDiagnostics = null
      val track = audioTrack
      audioTrack = null
      submittedTrackFrames = 0L
      feederPendingFrames = 0
      duplexCapture.flushRenderReference()
      if (track != null) {
        try {
          track.pause()
          track.flush()
          track.stop()
        } catch (error: Exception) {
        }
        try {
          track.release()
        } catch (error: Exception) {
        }
      }
    }
  }

  // Feeder thread: moves 10ms chunks from the ring into the track (non-blocking
  // writes limited by the AEC render budget) and mirrors them into the AEC
  // render reference. Every step re-checks that the epoch/generation/track it
  // started with are still current.
  private fun startFeeder() {
    // 480 frames, i.e. 10ms, reused for every chunk.
    val scratch = ShortArray(sampleRate / 100)
    val thread = Thread {
      feederThreadId = android.os.Process.myTid()
      while (alive) {
        if (!shouldRender) {
          decayRms()
          sleepQuiet(8L)
          continue
        }
        val epoch = activeEpoch
        val engine = engineGeneration
        val streamGeneration = currentStreamGeneration
        val track = audioTrack
        // Waits while there is no track or no stream generation has been adopted yet.
        if (track == null || streamGeneration <= 0) {
          sleepQuiet(8L)
          continue
        }
        // The ring read happens under the lock, so stopLocked cannot clear the ring or the
        // counters partway through it.
        val read = synchronized(playbackWriteLock) {
          if (!ownsFeederGeneration(epoch, engine, streamGeneration, track)) {
            -1
          } else {
            val count = ring.read(scratch, scratch.size)
            feederPendingFrames = count
            underran = count == 0
            count
          }
        }
        // Ownership was lost: the loop starts over with a fresh snapshot.
        if (read < 0) continue
        if (read == 0) {
          decayRms()
          sleepQuiet(4L)
          continue
        }
        // Checked again because fade and metering change shared state, and shouldRender or the
        // generation may have moved since the read.
        if (!ownsFeederGeneration(epoch, engine, streamGeneration, track)) continue
        synchronized(playbackWriteLock) {
          if (ownsFeederGeneration(epoch, engine, streamGeneration, track)) {
            applyFadeIn(scratch, read)
            updateRms(scratch, read)
          }
        }
        var offset = 0
        while (offset < read) {
          try {
            if (!ownsFeederGeneration(epoch, engine, streamGeneration, track)) break
            val written = synchronized(playbackWriteLock) {
              if (!ownsFeederGeneration(epoch, engine, streamGeneration, track)) {
                -1
              } else {
                val writeStartedAt = System.nanoTime()
                // The controller may limit how many frames are written; a budget of 0 makes the
                // loop sleep 2ms and retry.
                val budget = duplexCapture.renderWriteBudget(read - offset)
                val count =
                  if (budget == 0) 0 else track.write(scratch, offset, budget, AudioTrack.WRITE_NON_BLOCKING)
                if (count > 0) {
                  feederPendingFrames -= count
                  submittedTrackFrames += count.toLong()
                  // Example: 4,800 queued frames minus 480 gives 4,320, reported as 90ms of delay
                  // for the render reference.
                  val queuedFrames =
                    ((submittedTrackFrames and 0xffffffffL) -
                      (track.playbackHeadPosition.toLong() and 0xffffffffL)) and 0xffffffffL
                  duplexCapture.renderReference(
                    scratch,
                    offset,
                    count,
                    (maxOf(0L, queuedFrames - scratch.size) * 1000L / sampleRate).toInt(),
                  )
                }
                playbackDiagnostics?.recordWrite(budget, count, writeStartedAt, System.nanoTime())
                count
              }
            }
            // A negative track result while still owning the generation becomes an exception; if
            // ownership was lost, the rest of the chunk is dropped.
            if (written < 0) {
              if (ownsFeederGeneration(epoch, engine, streamGeneration, track)) {
                throw IllegalStateException("AudioTrack write failed ($written)")
              }
              break
            }
            if (written == 0) {
              sleepQuiet(2L)
              continue
            }
            offset += written
          } catch (error: Exception) {
            // With software AEC, a write failure invalidates the profile on the queue, but only if
            // the same epoch and generations are still active.
            if (alive && duplexCapture.usesSoftwareAec()) {
              queue.execute {
                if (activeEpoch == epoch && engineGeneration == engine && currentStreamGeneration == streamGeneration) {
                  invalidateDuplexLocked(
                    CaptureIdentity(epoch, engine, 0L),
                    "software AEC playback failed: ${error.message}",
                  )
                }
              }
            }
            sleepQuiet(8L)
            break
          }
        }
      }
    }
    thread.name = "wordpal-pcm-feeder"
    thread.isDaemon = true
    feeder = thread
    thread.start()
  }

  /**
   * All five values must still match the feeder's snapshot; the track is compared by identity, so
   * a newly created track counts as a different one.
   */
  private fun ownsFeederGeneration(
    expectedEpoch: Long,
    expectedEngineGeneration: Int,
    expectedStreamGeneration: Int,
    expectedTrack: AudioTrack,
  ): Boolean =
    shouldRender &&
      activeEpoch == expectedEpoch &&
      engineGeneration == expectedEngineGeneration &&
      currentStreamGeneration == expectedStreamGeneration &&
      audioTrack === expectedTrack

  // Linear gain ramp over the first fadeInFrames frames after a (re)start.
  private fun applyFadeIn(buf: ShortArray, count: Int) {
    // Example: with 960 frames of fade left and a 480-frame chunk, gains run from 0/960 to 479/960
    // and 480 frames remain; the next chunk uses 480/960 to 959/960. Samples after the ramp pass
    // through unchanged.
    val remaining = fadeInRemaining
    if (remaining <= 0) return
    val total = fadeInFrames.toFloat()
    val frames = minOf(remaining, count)
    for (i in 0 until frames) {
      val gain = ((fadeInFrames - remaining + i) / total).coerceIn(0f, 1f)
      buf[i] = (buf[i] * gain).toInt().toShort()
    }
    fadeInRemaining = remaining - frames
  }

  // Attack fast (0.5), release slow (0.15).
  private fun updateRms(buf: ShortArray, count: Int) {
    // Samples are normalized to ±1. For example, a constant 16,384 gives an RMS of 0.5, and from 0
    // the attack step brings smoothedRms to 0.25.
    if (count <= 0) return
    var sum = 0.0
    for (i in 0 until count) {
      val sample = buf[i] / 32768f
      sum += (sample * sample).toDouble()
    }
    val rms = Math.sqrt(sum / count).toFloat()
    val alpha = if (rms > smoothedRms) 0.5f else 0.15f
    smoothedRms += (rms - smoothedRms) * alpha
  }

  private fun decayRms() {
    // Applied on every idle feeder loop, roughly every 4–8ms; values at or below 0.0001 snap to 0.
    smoothedRms = if (smoothedRms > 0.0001f) smoothedRms * 0.6f else 0f
  }

  /**
   * The summary is emitted first so it reports the stream's final counters. The track stays
   * allocated but is flushed, and the resume watermark goes back to its minimum.
   */
  internal fun stopLocked(emit: Boolean) {
    synchronized(playbackWriteLock) {
      emitPlaybackSummaryLocked("stopped")
      stopPlaybackDiagnosticsLocked()
      stopPollLocked()
      shouldRender = false
      fadeInRemaining = 0
      underran = false
      smoothedRms = 0f
      lastWirePcmSample = 0
      ring.clear()
      submittedTrackFrames = 0L
      feederPendingFrames = 0
      playbackProgress.reset()
      duplexCapture.flushRenderReference()
      val track = audioTrack
      if (track != null) {
        try {
          track.pause()
          track.flush()
          track.stop()
        } catch (error: Exception) {
        }
      }
      streamEnded = false
      resumeWatermarkFrames = resumeWatermarkMinFrames
      state = State.STOPPED
      if (emit) emitState("stopped")
    }
  }

  /**
   * Called only when the ring is empty. The track is left allocated, and the next audio must reach
   * the start watermark again.
   */
  private fun emitIdleLocked() {
    emitPlaybackSummaryLocked("drained")
    stopPlaybackDiagnosticsLocked()
    stopPollLocked()
    shouldRender = false
    streamEnded = false
    resumeWatermarkFrames = resumeWatermarkMinFrames
    state = State.IDLE
    emitState("idle")
  }

  /**
   * Throws when no AudioManager can be obtained or when another call owns the audio mode.
   */
  internal fun checkMediaAudioModeLocked() {
    val manager = ensureAudioManager() ?: throw IllegalStateException("audio manager unavailable")
    if (manager.mode != AudioManager.MODE_NORMAL) {
      throw IllegalStateException("AUDIO_SESSION_FAILED: audio mode taken by another call (${manager.mode})")
    }
  }

  /**
   * Cached once found. Returns null while there is no React context, and the lookup is tried again
   * on the next call.
   */
  private fun ensureAudioManager(): AudioManager? {
    audioManager?.let { return it }
    val context = appContext.reactContext ?: return null
    val manager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return null
    audioManager = manager
    return manager
  }

  /**
   * Example: a head of 96,000 frames gives 2,000ms.
   */
  private fun positionMs(): Double {
    val track = audioTrack ?: return 0.0
    return (track.playbackHeadPosition.toLong() and 0xffffffffL).toDouble() / sampleRate * 1000.0
  }

  /**
   * bufferedMs counts only ring contents, and the epoch and generations let listeners discard
   * events from old streams.
   */
  private fun emitState(playbackState: String) {
    val bufferedMs = ring.available().toDouble() / sampleRate * 1000.0
    val position = positionMs()
    val bundle = Bundle()
    bundle.putString("state", playbackState)
    bundle.putDouble("bufferedMs", bufferedMs)
    bundle.putDouble("positionMs", position)
    bundle.putLong("transitionEpoch", activeEpoch)
    bundle.putInt("engineGeneration", engineGeneration)
    bundle.putInt("streamGeneration", currentStreamGeneration)
    sendEvent("onPlaybackState", bundle)
  }

  /**
   * Swallows the interrupt; the feeder relies on its alive check to exit after OnDestroy.
   */
  private fun sleepQuiet(ms: Long) {
    try {
      Thread.sleep(ms)
    } catch (error: InterruptedException) {
    }
  }
}
