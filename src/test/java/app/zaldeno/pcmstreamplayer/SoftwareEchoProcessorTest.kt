package app.zaldeno.pcmstreamplayer

import java.util.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Under Robolectric like every other test, so one sandbox class loader loads wordpal_aec.
@RunWith(RobolectricTestRunner::class)
class SoftwareEchoProcessorTest {
  private fun energy(samples: List<ShortArray>): Double = samples.sumOf { frame -> frame.sumOf { it.toDouble() * it } }

  /** Runs [seconds] of 10 ms frames; returns the microphone frames in and out of the canceller. */
  private fun run(
    processor: SoftwareEchoProcessor,
    seconds: Int,
    farEnd: (Int) -> Short,
    nearEnd: (Int) -> Short,
  ): Pair<List<ShortArray>, List<ShortArray>> {
    val echoDelaySamples = 40 * 48
    val input = mutableListOf<ShortArray>()
    val output = mutableListOf<ShortArray>()
    for (frame in 0 until seconds * 100) {
      val start = frame * 480
      processor.render(ShortArray(480) { farEnd(start + it) }, 0, 480, 0)
      // The loudspeaker's sound reaches the microphone 40 ms later at half amplitude, sampled at
      // 16 kHz (every third 48 kHz sample).
      val microphone = ShortArray(160) { i ->
        val at = start + i * 3 - echoDelaySamples
        ((if (at >= 0) farEnd(at) / 2 else 0) + nearEnd(frame * 160 + i)).toShort()
      }
      input += microphone.copyOf()
      output += processor.capture(microphone, 160, 40, null)
    }
    return input.takeLast(200) to output.takeLast(200)
  }

  @Test
  fun nativeCancellerRemovesTheEchoAndKeepsTheNearEnd() {
    val noise = Random(7).let { random -> ShortArray(48_000 * 6) { (random.nextGaussian() * 4000).toInt().toShort() } }
    SoftwareEchoProcessor().use { processor ->
      val (echoIn, echoOut) = run(processor, 6, { noise[it] }, { 0 })
      // Once converged, the echo keeps under a tenth of its energy (about 10 dB or more).
      assertTrue("echo ${energy(echoOut) / energy(echoIn)}", energy(echoOut) < energy(echoIn) * 0.1)
    }
    SoftwareEchoProcessor().use { processor ->
      val tone = { i: Int -> (6000 * Math.sin(2 * Math.PI * 440 * i / 16_000)).toInt().toShort() }
      val (nearIn, nearOut) = run(processor, 3, { 0 }, tone)
      assertTrue("near end ${energy(nearOut) / energy(nearIn)}", energy(nearOut) > energy(nearIn) * 0.5)
    }
  }

  @Test
  fun captureAfterCloseFails() {
    val processor = SoftwareEchoProcessor()
    assertEquals(160, processor.capture(ShortArray(160), 160, 0, null).size)
    processor.close()
    assertThrows(IllegalStateException::class.java) { processor.capture(ShortArray(160), 160, 0, null) }
  }

  @Test
  fun wholeFramesRenderBudgetAndOverflow() {
    val processor = SoftwareEchoProcessor(object : AecAlgorithm {
      override fun process(render: ShortArray, capture: ShortArray, delayMs: Int) {}

      override fun close() {}
    })
    // 100 samples wait; with 250 more, two whole 160-sample frames come out and 30 wait.
    assertEquals(0, processor.capture(ShortArray(100), 100, 0, null).size)
    assertEquals(320, processor.capture(ShortArray(250), 250, 0, null).size)
    // Of the 20 reference frames, 19 queued and 100 samples pending leave room for 380.
    processor.render(ShortArray(19 * 480 + 100), 0, 19 * 480 + 100, 0)
    assertEquals(380, processor.renderWriteBudget(1000))
    // Rendering past the capacity faults every later call.
    processor.render(ShortArray(1000), 0, 1000, 0)
    assertThrows(IllegalStateException::class.java) { processor.renderWriteBudget(1) }
    assertThrows(EchoProcessingFailure::class.java) { processor.capture(ShortArray(160), 160, 0, null) }
  }
}
