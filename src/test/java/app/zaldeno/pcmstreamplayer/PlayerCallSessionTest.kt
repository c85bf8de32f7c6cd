/*
 * Tests the player module's call features through PlayerHarness against a paced Robolectric
 * microphone. It covers duplex capture under the call-duplex profile and the echo reference fed by
 * playback. It also covers read-failure recovery up to profile invalidation, and the
 * background-call foreground service with its wake lock. The @Before source is installed before
 * each test; each read sleeps 20 ms, then returns either an error, while failingReads is positive,
 * or up to 320 samples of a 440 Hz tone at 16 kHz. Each test ends by destroying the harness, which
 * then destroys the host.
 */
package app.zaldeno.pcmstreamplayer

import android.app.Notification
import android.content.Intent
import android.media.AudioRecord
import app.zaldeno.device.ShadowStreamingAudioTrack
import expo.modules.kotlin.exception.CodedException
import java.util.Base64
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class PlayerCallSessionTest {
  /**
   * JUnit builds a fresh test instance per test, so each test gets its own module, host and event
   * list.
   */
  private val player = PlayerHarness()

  /** Reads that fail before the microphone gives sound again. */
  @Volatile private var failingReads = 0

  @Before
  fun pacedMicrophone() {
    // Captured by the source so the tone's phase carries on across reads instead of restarting at
    // every call.
    var position = 0
    // As a device does, each read blocks for 20 ms and gives 20 ms of a tone.
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
      override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
        Thread.sleep(20)
        // The error code is returned and the counter then drops by one, so 1 gives a single failed
        // read and Int.MAX_VALUE keeps failing.
        if (failingReads > 0) return AudioRecord.ERROR_INVALID_OPERATION.also { failingReads-- }
        // 320 samples are 20 ms at 16 kHz, matching the 20 ms sleep.
        val count = minOf(size, 320)
        for (i in 0 until count) data[offset + i] = (6000 * Math.sin(2 * Math.PI * 440 * position++ / 16_000)).toInt().toShort()
        return count
      }
    })
  }

  @After
  fun destroy() = player.destroy()

  /**
   * Returns the code of the CodedException thrown by a synchronous call; fails the test if the
   * call succeeds.
   */
  private fun rejection(function: String, vararg args: Any?): String =
    assertThrows(CodedException::class.java) { player.host.call(function, *args) }.code

  private fun micEvents() = player.events.filter { it.first == "onMicData" }.map { it.second }

  /**
   * Replaces onDiagnosticEvent entries with their event field, so diagnostic names and plain event
   * names can be searched in one list.
   */
  private fun eventNames() = player.events.map { (name, body) -> if (name == "onDiagnosticEvent") body["event"] else name }

  @Test
  fun callDuplexDeliversEchoCancelledMicrophoneAudio() {
    val profile = player.host.call("setSessionProfile", "call-duplex", 1) as Map<*, *>
    assertEquals(true, profile["aecEnabled"])
    // The start result echoes the sample rate it opened the capture at.
    val started = player.host.call("startMicCaptureWithMode", 16_000, "duplex", 1, 1) as Map<*, *>
    assertEquals(16_000, started["sampleRate"])
    player.await { micEvents().size >= 5 }
    for (event in micEvents()) {
      assertEquals(16_000, event["sampleRate"])
      val pcm = Base64.getDecoder().decode(event["base64"] as String)
      assertEquals(event["bytes"], pcm.size)
      // 320 bytes are 160 16-bit samples, 10 ms at 16 kHz, so every event carries whole 10 ms
      // frames.
      assertTrue(pcm.size > 0 && pcm.size % 320 == 0)
    }
    // At least one event holds non-zero bytes, so the tone survives the echo canceller when
    // nothing is playing.
    assertTrue(micEvents().any { event -> Base64.getDecoder().decode(event["base64"] as String).any { it.toInt() != 0 } })
    // Past a second of audio the device's once-a-second check passes and its fields reach the diagnostics.
    player.await { micEvents().size >= 60 }
    assertEquals(AudioRecord.RECORDSTATE_RECORDING, player.diagnostics()["recordingState"])
    assertFalse("android_duplex_capture_failed" in eventNames())

    player.host.call("stopMicCapture", 1, 1)
    val delivered = micEvents().size
    // No event arrives in the 200 ms after stopMicCapture returns, so stopping ends delivery
    // before it returns.
    Thread.sleep(200)
    assertEquals(delivered, micEvents().size)
    assertEquals("ERR_AUDIO_SESSION", rejection("startMicCaptureWithMode", 16_000, "duplex", 7, 2))
    // An unknown profile name is refused with the same code as a refused capture start.
    assertEquals("ERR_AUDIO_SESSION", rejection("setSessionProfile", "karaoke", 2))
    // Recorder generations must rise.
    assertEquals("ERR_AUDIO_SESSION", rejection("startMicCaptureWithMode", 16_000, "duplex", 1, 1))

    // Quiescing stops the capture device, as the diagnostics show.
    player.host.call("quiesceSession", 1)
    assertEquals(false, player.diagnostics()["captureDeviceRunning"])
  }

  @Test
  fun playbackDuringCaptureFeedsTheEchoReference() {
    player.host.call("setSessionProfile", "call-duplex", 1)
    player.appendPcm(1000, 1, 1)
    player.await { player.states() == listOf("playing") }
    // More than 10 reference frames show that playback output is reaching the capture side while
    // the profile is call-duplex.
    player.await { (player.diagnostics()["renderReferenceFrames"] as Long) > 10 }
    assertTrue(ShadowStreamingAudioTrack.latest!!.receivedSamples().isNotEmpty())

    // Destroying mid-playback; the harness's destroyed flag makes the @After destroy a no-op.
    player.destroy()
    player.await { ShadowStreamingAudioTrack.latest!!.released }
    player.await { player.module.duplexCapture.snapshot()["captureDeviceRunning"] == false }
    val error = assertThrows(IllegalStateException::class.java) {
      // Once destroyed, the capture controller refuses any new start with an
      // IllegalStateException.
      player.module.duplexCapture.start(16_000, CaptureIdentity(2, 9, 0))
    }
    assertEquals("capture controller is closed", error.message)
  }

  @Test
  fun readFailuresRecoverThenInvalidateTheProfilePastTheBudget() {
    player.host.call("setSessionProfile", "call-duplex", 1)
    // A single failed read schedules a recovery, which then succeeds because the next read gives
    // sound.
    failingReads = 1
    player.await { "android_duplex_recovered" in eventNames() }
    assertTrue("android_duplex_recovery_scheduled" in eventNames())
    // Reads now never recover, so retries run out and the profile is invalidated and drops back to
    // idle.
    failingReads = Int.MAX_VALUE
    player.await { "onAudioProfileInvalidated" in eventNames() }
    // Continued failures do not raise the invalidation a second time.
    assertEquals(1, eventNames().count { it == "onAudioProfileInvalidated" })
    assertEquals("idle", player.diagnostics()["profile"])
  }

  @Test
  fun backgroundCallRunsTheForegroundServiceOfItsEpoch() {
    val app = RuntimeEnvironment.getApplication()
    // Called asynchronously because the call does not complete until the service has started;
    // isDone is still false below.
    val started = player.host.callAsync("startBackgroundCall", 5, "Wordpal call", "Call in progress")
    var intent: Intent? = null
    // Polls for the service start request and keeps its intent, which is then used to build the
    // service.
    player.await { shadowOf(app).nextStartedService?.also { intent = it } != null }
    assertFalse(started.isDone)
    // Android starts the service, which goes to the foreground.
    val service = Robolectric.buildService(ForegroundCallService::class.java, intent).create().startCommand(0, 1)
    // Completes once the service has handled its start command.
    started.get(5, TimeUnit.SECONDS)
    val notification = shadowOf(service.get()).lastForegroundNotification
    assertEquals("Wordpal call", notification.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("Call in progress", notification.extras.getString(Notification.EXTRA_TEXT))
    // The wake lock is held while the call service runs.
    val wakeLock = ShadowPowerManager.getLatestWakeLock()
    assertTrue(wakeLock.isHeld)

    // A second background call with another epoch is refused while epoch 5 runs.
    assertEquals("ERR_AUDIO_SESSION", rejection("startBackgroundCall", 6, "Other", "Other"))
    player.host.call("stopBackgroundCall", 5)
    assertEquals(ForegroundCallService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    // Destroying the service releases the wake lock.
    service.destroy()
    assertFalse(wakeLock.isHeld)
  }
}
