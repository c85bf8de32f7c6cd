package app.zaldeno.reporting

import java.util.UUID
import java.util.concurrent.atomic.AtomicLong

/**
 * Decides whether error reports may be sent. Reports are tied to an epoch, and every disable
 * replaces the epoch, so work queued under an older one is refused.
 */
internal class ReportingGate(
  initialPreference: ReportingPreference,
  private val newEpoch: () -> String = { UUID.randomUUID().toString() },
) {
  // Counts blocks. An enable authorizes only the generation it captured before persisting.
  private val blockGeneration = AtomicLong()

  @Volatile private var active = false
  @Volatile private var blocked = false
  @Volatile private var authorizedGeneration = 0L

  private var preference = initialPreference
  private var storageHealthy = true

  @Synchronized
  fun snapshot(): Map<String, Any> = mapOf(
    "enabled" to preference.enabled,
    "epoch" to preference.epoch,
    "available" to true,
  )

  @Synchronized
  fun epoch(): String = preference.epoch

  fun block() {
    // Advance before clearing so a snapshot from the old generation cannot be
    // promoted.
    blockGeneration.incrementAndGet()
    active = false
    blocked = true
  }

  @Synchronized
  fun activate(): String? {
    // Reporting stays off until an enable has succeeded since the last block.
    if (
      !preference.enabled ||
      !storageHealthy ||
      blocked ||
      authorizedGeneration != blockGeneration.get()
    ) return null
    active = true
    return preference.epoch
  }

  @Synchronized
  fun allows(epoch: String): Boolean {
    return active &&
      !blocked &&
      storageHealthy &&
      authorizedGeneration == blockGeneration.get() &&
      preference.enabled &&
      preference.epoch == epoch
  }

  @Synchronized
  fun <T> whenAllowed(epoch: String, action: () -> T): T? =
    if (allows(epoch)) action() else null

  fun blockAndPersist(persist: (ReportingPreference) -> Boolean): Map<String, Any> {
    block()
    // The expected epoch is only checked when enabling, so its value is unused here.
    return change(enabled = false, expectedEpoch = "", persist = persist)
  }

  @Synchronized
  fun change(
    enabled: Boolean,
    expectedEpoch: String,
    persist: (ReportingPreference) -> Boolean,
  ): Map<String, Any> {
    if (enabled && preference.epoch != expectedEpoch) {
      // Only the current epoch can be enabled; a concurrent disable may have
      // advanced it.
      throw IllegalStateException("reporting preference epoch changed")
    }

    // Capture the generation before persistence starts. Disabled changes
    // block immediately; enables only take effect once the persisted state is
    // published.
    val generation = blockGeneration.get()
    if (!enabled) block()
    val next = ReportingPreference(
      enabled = enabled,
      epoch = if (enabled && storageHealthy) preference.epoch else newEpoch(),
    )
    if (!enabled) {
      // Publish the disabled epoch before persistence so work under the old
      // epoch stops immediately.
      preference = next
    }
    val persisted = try {
      persist(next)
    } catch (_: Exception) {
      false
    }
    if (!persisted) {
      // Fail closed: a fresh epoch keeps work queued under the old one from
      // being allowed again.
      block()
      storageHealthy = false
      preference = ReportingPreference(false, newEpoch())
      throw IllegalStateException("reporting preference persistence failed")
    }

    if (enabled && blockGeneration.get() != generation) {
      // A concurrent block happened while persisting. Fail closed.
      active = false
      blocked = true
      preference = ReportingPreference(false, newEpoch())
      throw IllegalStateException("reporting preference changed during enable")
    }

    preference = next
    storageHealthy = true
    if (enabled) {
      // Authorizes the generation seen before persistence, so any later block makes it stale
      // again.
      authorizedGeneration = generation
      blocked = false
    }

    return snapshot()
  }
}
