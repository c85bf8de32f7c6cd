// Stand-in for the audio output device under Robolectric (test scope, applied to every run through
// robolectric.properties). Robolectric's AudioTrack counts only byte writes and answers short
// writes with 0; this shadow accepts short writes as far as the track's buffer has room and plays
// them at the track's sample rate while the track plays, so the playback head moves as on a
// device. flush() of a paused or stopped track drops what was written and not yet played and puts
// the playback head back to 0, as on a device; receivedSamples() still keeps every accepted sample.
// It also keeps the buffer size and start threshold that the player sets.
package app.zaldeno.device

import android.media.AudioTrack
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowAudioTrack

@Implements(AudioTrack::class)
class ShadowStreamingAudioTrack : ShadowAudioTrack() {
  @RealObject private lateinit var track: AudioTrack

  private val lock = Any()
  private var writtenFrames = 0L
  private var playedFrames = 0L
  private var playingSinceNs = 0L
  private var bufferFrames = 0
  private var startThresholdFrames = 0
  private var samples = ShortArray(48_000)
  private var sampleCount = 0

  /** True once the player released the track. */
  var released = false
    private set

  /** Every sample the track has accepted, in order. */
  fun receivedSamples(): ShortArray = synchronized(lock) { samples.copyOf(sampleCount) }

  private fun capacityLocked(): Int {
    if (bufferFrames == 0) bufferFrames = super.native_get_buffer_size_frames()
    return bufferFrames
  }

  private fun headLocked(): Long {
    if (playingSinceNs == 0L) return playedFrames
    val elapsed = (System.nanoTime() - playingSinceNs) * track.sampleRate / 1_000_000_000L
    return minOf(writtenFrames, playedFrames + elapsed)
  }

  private fun holdLocked() {
    playedFrames = headLocked()
    playingSinceNs = 0L
  }

  @Implementation
  protected fun native_write_short(data: ShortArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int =
    synchronized(lock) {
      val room = maxOf(0L, capacityLocked() - (writtenFrames - headLocked())).toInt()
      val count = minOf(size, room * track.channelCount)
      if (sampleCount + count > samples.size) samples = samples.copyOf(maxOf(samples.size * 2, sampleCount + count))
      data.copyInto(samples, sampleCount, offset, offset + count)
      sampleCount += count
      writtenFrames += count / track.channelCount
      count
    }

  @Implementation
  override fun getPlaybackHeadPosition(): Int = synchronized(lock) { headLocked().toInt() }

  @Implementation
  override fun play() {
    super.play()
    synchronized(lock) {
      if (playingSinceNs == 0L) playingSinceNs = System.nanoTime()
      latest = this
    }
  }

  @Implementation
  protected fun native_pause() = synchronized(lock) { holdLocked() }

  @Implementation
  protected fun native_stop() = synchronized(lock) { holdLocked() }

  @Implementation
  override fun flush() {
    // As on a device, only a paused or stopped track is flushed.
    if (track.playState == AudioTrack.PLAYSTATE_PLAYING) return
    super.flush()
    synchronized(lock) {
      playedFrames = 0L
      writtenFrames = 0L
    }
  }

  @Implementation
  fun native_release() {
    released = true
  }

  @Implementation
  override fun native_get_buffer_size_frames(): Int = synchronized(lock) { capacityLocked() }

  @Implementation
  protected fun native_set_buffer_size_frames(frames: Int): Int = synchronized(lock) { frames.also { bufferFrames = it } }

  @Implementation
  protected fun native_setStartThresholdInFrames(frames: Int): Int = frames.also { startThresholdFrames = it }

  @Implementation
  protected fun native_getStartThresholdInFrames(): Int = startThresholdFrames

  companion object {
    /** The track that last started playing. */
    @Volatile
    @JvmStatic
    var latest: ShadowStreamingAudioTrack? = null
      private set

    @Resetter
    @JvmStatic
    fun reset() {
      latest = null
      ShadowAudioTrack.resetTest()
    }
  }
}
