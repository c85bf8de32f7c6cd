/*
 * Wraps Sentry's asynchronous HTTP transport so that each send and health check asks the gate
 * about the epoch fixed when this factory was built. A disable in ReportingGate.change swaps the
 * epoch, so a transport built earlier stays shut even after reporting is enabled again.
 */
package app.zaldeno.reporting

import io.sentry.Hint
import io.sentry.ITransportFactory
import io.sentry.RequestDetails
import io.sentry.SentryEnvelope
import io.sentry.SentryOptions
import io.sentry.hints.Enqueable
import io.sentry.hints.Retryable
import io.sentry.hints.SubmissionResult
import io.sentry.transport.AsyncHttpTransport
import io.sentry.transport.ITransport
import io.sentry.transport.RateLimiter
import io.sentry.util.HintUtils

// Envelopes reach the delegate only while the gate allows this factory's
// epoch; otherwise they are discarded and reported as handled.
internal class ReportingTransportFactory(
  private val gate: ReportingGate,
  private val epoch: String,
) : ITransportFactory {
  /**
   * Each call builds its own delegate, but all of them share this gate and epoch.
   */
  override fun create(
    options: SentryOptions,
    requestDetails: RequestDetails,
  ): ITransport {
    val delegate = AsyncHttpTransport(
      options,
      RateLimiter(options),
      options.getTransportGate(),
      requestDetails,
    )
    return object : ITransport {
      override fun send(envelope: SentryEnvelope, hint: Hint) {
        // Checked per envelope, so a block stops later sends without rebuilding the transport.
        if (gate.allows(epoch)) {
          delegate.send(envelope, hint)
        } else {
          // Drop the cached envelope and settle the hint so it is not retried.
          options.getEnvelopeDiskCache().discard(envelope)
          // Each as? cast applies only the hint interfaces present; a null hint skips all three.
          val sdkHint = HintUtils.getSentrySdkHint(hint)
          (sdkHint as? Retryable)?.setRetry(false)
          (sdkHint as? Enqueable)?.markEnqueued()
          (sdkHint as? SubmissionResult)?.setResult(true)
        }
      }

      // Not gated, so envelopes already handed to the delegate can still be flushed.
      override fun flush(timeoutMillis: Long) =
        delegate.flush(timeoutMillis)

      override fun getRateLimiter(): RateLimiter = delegate.rateLimiter

      // Reports unhealthy whenever the gate denies this epoch, whatever the delegate's state.
      override fun isHealthy(): Boolean = gate.allows(epoch) && delegate.isHealthy

      override fun close() = delegate.close()

      override fun close(isRestarting: Boolean) = delegate.close(isRestarting)
    }
  }
}
