/*
 * Unit tests for ReportingGate and ReportingTransportFactory without an Android runtime. The gate
 * starts enabled under epoch-0, and its supplier counts up, so each new epoch is epoch-1, epoch-2
 * and so on. The tests show three things. Enabling succeeds only with the current epoch. A persist
 * that fails, or is blocked while running, leaves the gate closed under a fresh epoch. A transport
 * made for an epoch the gate refuses discards envelopes and settles their hints.
 */
package app.zaldeno.reporting

import io.sentry.Hint
import io.sentry.RequestDetails
import io.sentry.SentryEnvelope
import io.sentry.SentryEnvelopeHeader
import io.sentry.SentryOptions
import io.sentry.cache.IEnvelopeCache
import io.sentry.hints.Enqueable
import io.sentry.hints.Retryable
import io.sentry.hints.SubmissionResult
import io.sentry.util.HintUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ReportingRulesTest {
  private var epochs = 0
  /**
   * The persisted preference is enabled with epoch-0; the lambda is called for each new epoch and
   * numbers them in order.
   */
  private val gate = ReportingGate(ReportingPreference(true, "epoch-0")) { "epoch-${++epochs}" }

  /**
   * A closed gate reports itself still available but activates to null.
   */
  private fun assertClosedWithNewEpoch(expected: String) {
    assertEquals(mapOf("enabled" to false, "epoch" to expected, "available" to true), gate.snapshot())
    assertNull(gate.activate())
  }

  @Test
  fun enableOnlyForTheCurrentEpoch() {
    assertEquals("epoch-0", gate.activate())
    assertTrue(gate.allows("epoch-0"))
    // Disabling takes an empty epoch, returns a new one, and from then on the old epoch is
    // refused.
    assertEquals("epoch-1", gate.change(false, "", { true })["epoch"])
    assertFalse(gate.allows("epoch-0"))
    // Enabling with a stale epoch throws instead of reopening the gate.
    assertThrows(IllegalStateException::class.java) { gate.change(true, "epoch-0", { true }) }
    // The epoch returned by the disable is the one that enables again.
    gate.change(true, "epoch-1", { true })
    assertEquals("epoch-1", gate.activate())
  }

  @Test
  fun failedPersistFailsClosedWithANewEpoch() {
    // The persist callback returns false, so enabling throws and the gate still rotates its epoch
    // and stays closed.
    assertThrows(IllegalStateException::class.java) { gate.change(true, "epoch-0", { false }) }
    assertClosedWithNewEpoch("epoch-1")
  }

  @Test
  fun blockDuringAnEnablesPersistFailsClosed() {
    val error = assertThrows(IllegalStateException::class.java) {
      // block runs inside the persist callback, so the enable finds the preference changed under
      // it and fails closed.
      gate.change(true, "epoch-0", { gate.block(); true })
    }
    assertEquals("reporting preference changed during enable", error.message)
    assertClosedWithNewEpoch("epoch-1")
  }

  @Test
  fun transportDiscardsAndSettlesEnvelopesWhileTheGateRefuses() {
    val discarded = mutableListOf<SentryEnvelope>()
    val options = SentryOptions().apply {
      dsn = "https://key@localhost/1"
      // A disk cache that only records what the transport discards.
      setEnvelopeDiskCache(object : IEnvelopeCache {
        override fun store(envelope: SentryEnvelope, hint: Hint) {}

        override fun discard(envelope: SentryEnvelope) {
          discarded += envelope
        }

        override fun iterator(): MutableIterator<SentryEnvelope> = mutableListOf<SentryEnvelope>().iterator()
      })
    }
    // One hint object that carries retry, result and enqueue state, so the test can see how the
    // transport settles it.
    val submission = object : Retryable, SubmissionResult, Enqueable {
      var retrying = true
      var succeeded = false
      var enqueued = false

      override fun isRetry() = retrying

      override fun setRetry(retry: Boolean) {
        retrying = retry
      }

      override fun setResult(success: Boolean) {
        succeeded = success
      }

      override fun isSuccess() = succeeded

      override fun markEnqueued() {
        enqueued = true
      }
    }
    // The gate was never activated, so it refuses this epoch.
    val transport = ReportingTransportFactory(gate, "epoch-0")
      .create(options, RequestDetails("https://localhost/api/1/envelope/", emptyMap()))
    val envelope = SentryEnvelope(SentryEnvelopeHeader(), emptyList())
    // Because the gate refuses, the envelope is discarded and retry is switched off. The hint is
    // marked successful and enqueued so nothing waits on it, and the transport reports itself
    // unhealthy.
    transport.send(envelope, HintUtils.createWithTypeCheckHint(submission))
    assertEquals(listOf(envelope), discarded)
    assertFalse(submission.retrying)
    assertTrue(submission.succeeded && submission.enqueued)
    assertFalse(transport.isHealthy)
    transport.close()
  }
}
