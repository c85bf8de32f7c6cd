/*
 * Opens one mono 16-bit voice-recognition AudioRecord at a time, guarded by a flag shared across
 * the process. It requires that any enabled platform echo canceler on the record's session can be
 * switched off. On any failure it releases the effect and the record, clears the flag and
 * rethrows. On success the flag stays set until the returned device's release clears it.
 */
package app.zaldeno.pcmstreamplayer

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AudioEffect
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max

@Suppress("DEPRECATION")
class AndroidDuplexCaptureFactory : DuplexCaptureFactory {
  override fun open(sampleRate: Int): DuplexCaptureDevice {
    val minimumBytes =
      AudioRecord.getMinBufferSize(
        sampleRate,
        AudioFormat.CHANNEL_IN_MONO,
        AudioFormat.ENCODING_PCM_16BIT,
      )
    // getMinBufferSize returns a negative error code for unsupported parameters.
    check(minimumBytes > 0) { "unsupported duplex capture format ($minimumBytes)" }
    // This check sits before the try, so a rejected second open leaves the holder's flag set.
    check(deviceInUse.compareAndSet(false, true)) {
      "previous duplex capture device is still in use"
    }
    var record: AudioRecord? = null
    var disabledEffect: AcousticEchoCanceler? = null
    try {
      record =
        AudioRecord(
          MediaRecorder.AudioSource.VOICE_RECOGNITION,
          sampleRate,
          AudioFormat.CHANNEL_IN_MONO,
          AudioFormat.ENCODING_PCM_16BIT,
          max(minimumBytes, sampleRate / 50 * 8),
        )
      check(record.state == AudioRecord.STATE_INITIALIZED) {
        "cannot initialize duplex AudioRecord"
      }
      // A failure while creating the effect is kept as a message for diagnostics instead of
      // aborting the open.
      val effectProbeError =
        try {
          disabledEffect =
            if (AcousticEchoCanceler.isAvailable()) {
              AcousticEchoCanceler.create(record.audioSessionId)
            } else {
              null
            }
          null
        } catch (error: Exception) {
          error.message
        }
      // Passes when there is no effect or it is already off; otherwise it needs control, a
      // successful disable and a re-read showing the effect off.
      check(disabledEffect?.enabled != true ||
        (disabledEffect.hasControl() &&
          disabledEffect.setEnabled(false) == AudioEffect.SUCCESS &&
          !disabledEffect.enabled)) {
        "cannot disable platform AEC for software processing"
      }
      return AndroidCaptureDevice(record, disabledEffect, effectProbeError) {
        deviceInUse.set(false)
      }
    } catch (error: Exception) {
      // Nested finally blocks clear the flag even if either release throws.
      try {
        disabledEffect?.release()
      } finally {
        try {
          record?.release()
        } finally {
          deviceInUse.set(false)
        }
      }
      throw error
    }
  }

  private companion object {
    val deviceInUse = AtomicBoolean(false)
  }
}
