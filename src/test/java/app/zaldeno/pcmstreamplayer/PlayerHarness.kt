package app.zaldeno.pcmstreamplayer

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.ModuleHost
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment

/** The player module as the Expo host side creates and calls it, with the events it sends. */
class PlayerHarness {
  val events = CopyOnWriteArrayList<Pair<String, Map<String, Any?>>>()
  val module = WordpalPCMStreamPlayerModule()
  val host = ModuleHost(module, AppContext(RuntimeEnvironment.getApplication())) { name, body -> events += name to body }

  private var destroyed = false

  init {
    host.create()
  }

  fun destroy() {
    if (!destroyed) host.destroy()
    destroyed = true
  }

  fun states(): List<Any?> = events.filter { it.first == "onPlaybackState" }.map { it.second["state"] }

  fun await(timeoutMs: Long = 10_000L, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
      assertTrue("timed out; events ${events.map { it.first }} states ${states()}", System.currentTimeMillis() < deadline)
      Thread.sleep(5)
    }
  }

  /** Waits until every task queued so far on the module's serial queue has run. */
  fun sync() {
    host.call("getDiagnosticInfo")
  }

  @Suppress("UNCHECKED_CAST")
  fun diagnostics(): Map<String, Any?> = host.call("getDiagnosticInfo") as Map<String, Any?>

  /** Appends [ms] of 24 kHz 16-bit PCM in 20 ms frames (codec 0); returns the wire samples. */
  fun appendPcm(ms: Int, epoch: Long, generation: Int, from: Int = 0): ShortArray {
    val samples = tone(ms * 24, from)
    for (frame in 0 until ms / 20) {
      host.call("appendFrame", 0, 0, pcmBytes(samples.copyOfRange(frame * 480, frame * 480 + 480)), epoch, generation)
    }
    return samples
  }

  companion object {
    /** 16-bit little-endian PCM bytes of [samples]. */
    fun pcmBytes(samples: ShortArray) =
      ByteArray(samples.size * 2) { (samples[it / 2].toInt() shr (8 * (it % 2))).toByte() }

    fun tone(count: Int, from: Int = 0) =
      ShortArray(count) { (8000 * Math.sin(2 * Math.PI * 300 * (from + it) / 24_000.0)).toInt().toShort() }
  }
}
