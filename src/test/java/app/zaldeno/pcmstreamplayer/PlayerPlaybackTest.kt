package app.zaldeno.pcmstreamplayer

import app.zaldeno.device.ShadowStreamingAudioTrack
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayerPlaybackTest {
  private val player = PlayerHarness()

  @After
  fun destroy() = player.destroy()

  private fun received() = ShadowStreamingAudioTrack.latest!!.receivedSamples()

  @Test
  fun playsStreamedPcmUpsampledTo48kHz() {
    player.host.call("setSessionProfile", "playback", 1)
    val wire = player.appendPcm(1000, 1, 1)
    player.await { player.states() == listOf("playing") }
    player.await { player.host.call("getPlaybackRms") as Double > 0.0 }
    assertEquals(true, player.host.call("isPlaying"))
    player.host.call("markStreamEnded", 1, 1)
    player.await { player.states() == listOf("playing", "idle") }
    // Each frame went through the queued appender's counts, and the end mark wrote its summary.
    assertEquals(50L, player.diagnostics()["nativeDequeuedFrames"])
    assertTrue(player.events.any { (it.second["data"] as? Map<*, *>)?.get("reason") == "stream_ended" })

    val played = received()
    assertEquals(48_000, played.size)
    // Past the 20 ms fade-in, each wire sample comes as the midpoint to the previous one, then itself.
    for (k in 480 until wire.size) {
      assertEquals(((wire[k - 1] + wire[k]) shr 1).toShort(), played[2 * k])
      assertEquals(wire[k], played[2 * k + 1])
    }
    assertTrue(player.host.call("getPositionMs") as Double >= 990.0)
    assertEquals(0.0, player.host.call("getBufferedMs"))
  }

  @Test
  fun opusEncodersKeepTheirRemaindersAndPlayBack() {
    assertEquals(true, player.host.call("opusEncoderInit", 48_000, 960, 24_000))
    assertEquals(true, player.host.call("realtimeOpusEncoderInit", 48_000, 960, 24_000))
    val pcm = PlayerHarness.pcmBytes(ShortArray(48_000) { (8000 * Math.sin(2 * Math.PI * 440 * it / 48_000.0)).toInt().toShort() })
    // 1.5 frames give one packet; the half frame kept makes the second call's 1.5 frames two packets.
    val first = player.host.call("opusEncode", pcm.copyOfRange(0, 2880)) as List<*>
    assertEquals(1, first.size)
    val second = player.host.call("opusEncode", pcm.copyOfRange(2880, 5760)) as List<*>
    assertEquals(2, second.size)
    // The realtime encoder holds nothing of the other's remainder.
    assertEquals(1, (player.host.call("realtimeOpusEncode", pcm.copyOfRange(0, 2880)) as List<*>).size)
    val packets = first + second + player.host.call("opusEncode", pcm.copyOfRange(5760, pcm.size)) as List<*>
    assertEquals(50, packets.size)

    player.host.call("setSessionProfile", "playback", 1)
    for (packet in packets) player.host.call("appendFrame", 0, 1, packet, 1, 1)
    player.host.call("markStreamEnded", 1, 1)
    player.await { player.states() == listOf("playing", "idle") }
    assertEquals(50 * 960, received().size)
    assertTrue(received().any { it > 1000 })

    player.host.call("opusEncoderDestroy")
    player.host.call("realtimeOpusEncoderDestroy")
    assertEquals(emptyList<ByteArray>(), player.host.call("opusEncode", pcm))
    assertEquals(emptyList<ByteArray>(), player.host.call("realtimeOpusEncode", pcm))
  }

  @Test
  fun dropsStaleFramesAndStartsNewerGenerationsAfresh() {
    player.host.call("setSessionProfile", "playback", 1)
    player.appendPcm(200, 1, 1)
    // A newer generation stops the first stream, so its 200 ms are never played.
    val second = player.appendPcm(500, 1, 2, from = 7)
    player.appendPcm(100, 2, 2)
    player.appendPcm(100, 1, 1)
    player.host.call("markStreamEnded", 1, 2)
    player.await { player.states() == listOf("playing", "idle") }
    val played = received()
    assertEquals(48_000 / 2, played.size)
    assertArrayEquals(second.copyOfRange(second.size - 10, second.size), ShortArray(10) { played[played.size - 19 + 2 * it] })
  }

  @Test
  fun underrunRebuffersAndResumesAtTheGrownWatermark() {
    player.host.call("setSessionProfile", "playback", 1)
    player.appendPcm(500, 1, 1)
    player.await { player.states() == listOf("playing", "rebuffering") }
    // The resume watermark grew from 350 ms to 500 ms: 400 ms stays rebuffering.
    player.appendPcm(400, 1, 1)
    player.sync()
    assertEquals(listOf("playing", "rebuffering"), player.states())
    player.appendPcm(100, 1, 1)
    player.await { player.states() == listOf("playing", "rebuffering", "playing") }
  }

  @Test
  fun stopEndsOnlyTheCurrentGeneration() {
    player.host.call("setSessionProfile", "playback", 1)
    player.appendPcm(2000, 1, 2)
    player.await { player.states() == listOf("playing") }
    player.host.call("stop", 1, 1)
    player.host.call("stop", 1, 0)
    player.sync()
    assertEquals(listOf("playing"), player.states())
    player.host.call("stop", 1, 2)
    player.await { player.states() == listOf("playing", "stopped") }
    assertEquals(false, player.host.call("isPlaying"))
    // The flushed track starts its head afresh: a newer stream on it plays to idle at its own length.
    player.appendPcm(500, 1, 3)
    player.host.call("markStreamEnded", 1, 3)
    player.await { player.states() == listOf("playing", "stopped", "playing", "idle") }
    assertEquals(500.0, player.host.call("getPositionMs") as Double, 1.0)
  }
}
