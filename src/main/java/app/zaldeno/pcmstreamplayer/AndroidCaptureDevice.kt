/*
 * Wraps an AudioRecord as a duplex capture device. Start begins recording and verifies the state,
 * and read pulls blocking samples while counting frames. inputDelayMs turns the record's timestamp
 * and that frame count into a latency estimate. Release frees the echo-cancel effect once, then
 * the record, then runs the callback. Diagnostics report the effect, route and silencing state.
 */
package app.zaldeno.pcmstreamplayer

import android.media.AudioRecord
import android.media.AudioTimestamp
import android.media.audiofx.AcousticEchoCanceler
import android.os.Build

@Suppress("DEPRECATION")
internal class AndroidCaptureDevice(
  private val record: AudioRecord,
  private val disabledEffect: AcousticEchoCanceler?,
  private val effectProbeError: String?,
  private val onReleased: () -> Unit,
) : DuplexCaptureDevice {
  private var effectReleased = false
  /**
   * Total frames returned by read, compared with the timestamp's framePosition to place the newest
   * sample in time.
   */
  @Volatile private var readFrames = 0L
  private val timestamp = AudioTimestamp()

  /**
   * Starts true and turns false only once getTimestamp succeeds; reported in diagnostics.
   */
  @Volatile private var delayEstimated = true

  override val sampleRate = record.sampleRate
  override val audioSessionId = record.audioSessionId

  override fun start() {
    record.startRecording()
    check(record.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
      "cannot start duplex AudioRecord"
    }
  }

  override fun read(samples: ShortArray): Int =
    record.read(samples, 0, samples.size, AudioRecord.READ_BLOCKING).also {
      // Negative error codes from read are not counted.
      if (it > 0) readFrames += it
    }

  override fun inputDelayMs(): Int {
    // Without a capture timestamp a fixed delay is assumed.
    delayEstimated =
      runCatching { record.getTimestamp(timestamp, AudioTimestamp.TIMEBASE_MONOTONIC) }
        .getOrDefault(AudioRecord.ERROR) != AudioRecord.SUCCESS
    // The 20 ms fallback is used when getTimestamp fails or throws.
    if (delayEstimated) return 20
    // At 48000 Hz, a stamp at T for frame 48000 and readFrames 48960 gives T plus 20 ms; if now is
    // 15 ms later, the result is 15 + 10 = 25, clamped to the range 0 to 200.
    val capturedAtNs =
      timestamp.nanoTime + (readFrames - timestamp.framePosition) * 1_000_000_000L / sampleRate
    return ((System.nanoTime() - capturedAtNs) / 1_000_000L + 10)
      .toInt()
      .coerceIn(0, 200)
  }

  override fun stop() {
    // Stopping is skipped unless the record is currently recording.
    if (record.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
      record.stop()
    }
  }

  override fun release() {
    // The effect is released at most once, but record.release and onReleased run on every call.
    if (!effectReleased) {
      disabledEffect?.release()
      effectReleased = true
    }
    record.release()
    // For devices made by AndroidDuplexCaptureFactory, this clears its in-use flag.
    onReleased()
  }

  override fun diagnosticInfo(): Map<String, Any?> {
    val route = record.routedDevice
    return mapOf(
      "platformAecProbeError" to effectProbeError,
      "platformAecEnabled" to disabledEffect?.enabled,
      "captureDelayEstimated" to delayEstimated,
      "inputRouteType" to route?.type,
      "inputRouteId" to route?.id,
      "recordingState" to record.recordingState,
      "captureSilenced" to
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          // Reported only from API 29 (Q); older devices report null.
          record.activeRecordingConfiguration?.isClientSilenced
        } else {
          null
        },
    )
  }
}
