package app.zaldeno.pcmstreamplayer

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PlaybackRulesTest {
  @Test
  fun ringOverwritesItsOldestSamplesWhenFull() {
    val ring = ShortRingBuffer(4)
    assertEquals(0, ring.write(shortArrayOf(1, 2, 3), 3))
    assertEquals(2, ring.write(shortArrayOf(4, 5, 6), 3))
    val out = ShortArray(5)
    assertEquals(4, ring.read(out, 5))
    assertArrayEquals(shortArrayOf(3, 4, 5, 6, 0), out)
    assertEquals(0, ring.available())
  }

  @Test
  fun stallIsReportedOnlyAfterTheTimeoutWithAudioPending() {
    val monitor = PlaybackProgressMonitor(3_000L)
    assertFalse(monitor.isStalled(100, true, 1_000))
    assertFalse(monitor.isStalled(100, true, 3_999))
    assertTrue(monitor.isStalled(100, true, 4_000))
    // Without pending audio the timer is disarmed and starts over.
    assertFalse(monitor.isStalled(100, false, 5_000))
    assertFalse(monitor.isStalled(100, true, 9_000))
    // A moving head restarts it too.
    assertFalse(monitor.isStalled(200, true, 12_500))
    assertFalse(monitor.isStalled(200, true, 15_000))
  }

  @Test
  fun p95IsTheUpperBoundOfItsBucket() {
    val diagnostics = PlaybackDiagnostics(1, 1, 1)
    // 19 waits of 1.5 ms (2 ms bucket) and one of 30 ms (40 ms bucket): the 19th of 20 is the p95.
    repeat(19) { diagnostics.dequeued(1_500_000L) }
    diagnostics.dequeued(30_000_000L)
    assertEquals(2.0, diagnostics.snapshot()["queueWaitP95UpperMs"])
    diagnostics.dequeued(30_000_000L)
    assertEquals(40.0, diagnostics.snapshot()["queueWaitP95UpperMs"])
    // Past the last bound, the observed maximum stands for the bucket.
    repeat(40) { diagnostics.dequeued(2_500_000_000L) }
    assertEquals(2_500.0, diagnostics.snapshot()["queueWaitP95UpperMs"])
  }
}
