/*
 * Tests the error reporting module through ModuleHost on the Robolectric application. The first
 * test covers the first run: the preference is enabled under a UUID epoch kept in shared
 * preferences. Disabling rotates that epoch and turns Sentry off, and the old epoch can then
 * neither enable reporting nor initialize it. The second test covers initialize: it needs an https
 * DSN and places Sentry's cache under the epoch's folder. It removes another UUID-named folder and
 * keeps other names. The test then shows captures are accepted only for the current epoch until
 * blockUploads disables reporting.
 */
package app.zaldeno.reporting

import android.content.Context
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.ModuleHost
import expo.modules.kotlin.exception.CodedException
import io.sentry.Sentry
import java.io.File
import java.util.Base64
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ZaldenoErrorReportingModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val host = ModuleHost(ZaldenoErrorReportingModule(), AppContext(app)).also { it.create() }
  private val cacheRoot = File(app.cacheDir, "zaldeno-reporting")

  @After
  fun destroy() = host.destroy()

  private fun epoch() = (host.call("getPreference") as Map<*, *>)["epoch"] as String

  /**
   * Builds a Sentry envelope of an envelope header line, an item header with the payload's length,
   * and the payload, then Base64-encodes it for captureEnvelope.
   */
  private fun envelope(): String {
    val payload = """{"event_id":"9ec79c33ec9942ab8353589fcb2e04dc","message":{"formatted":"boom"},"level":"error"}"""
    val text = "{\"event_id\":\"9ec79c33ec9942ab8353589fcb2e04dc\"}\n" +
      "{\"type\":\"event\",\"length\":${payload.length}}\n$payload\n"
    return Base64.getEncoder().encodeToString(text.toByteArray())
  }

  @Test
  fun firstRunIsEnabledAndDisablingGivesANewEpoch() {
    val epoch = epoch()
    assertEquals(mapOf("enabled" to true, "epoch" to epoch, "available" to true), host.call("getPreference"))
    // Parsing and reprinting the epoch returns it unchanged, so it is a UUID in canonical form.
    assertEquals(UUID.fromString(epoch).toString(), epoch)
    val stored = app.getSharedPreferences("zaldeno_error_reporting", Context.MODE_PRIVATE)
    assertTrue(stored.getBoolean("enabled", false))
    assertEquals(epoch, stored.getString("epoch", null))

    // Initialize succeeds while the preference is enabled.
    assertEquals(true, host.call("initialize", "https://key@localhost/1", "test", "1.0"))
    val disabled = host.call("setEnabled", false, epoch) as Map<*, *>
    assertEquals(false, disabled["enabled"])
    assertNotEquals(epoch, disabled["epoch"])
    assertFalse(Sentry.isEnabled())
    // The rotated epoch is also what is stored.
    assertEquals(disabled["epoch"], stored.getString("epoch", null))
    assertThrows(CodedException::class.java) { host.call("setEnabled", true, epoch) }
    // Once disabled, initialize declines and returns false.
    assertEquals(false, host.call("initialize", "https://key@localhost/1", "test", "1.0"))
  }

  @Test
  fun initializedReportingCapturesUnderItsEpochOnly() {
    val epoch = epoch()
    // A folder named by another UUID, expected to be removed as a stale epoch's cache.
    val stale = File(cacheRoot, UUID.randomUUID().toString()).apply { mkdirs() }
    // A folder whose name is not a UUID, expected to survive initialize.
    val foreign = File(cacheRoot, "keep-me").apply { mkdirs() }
    // An http DSN is refused; only the https one initializes.
    assertEquals(false, host.call("initialize", "http://key@localhost/1", "test", "1.0"))
    assertEquals(true, host.call("initialize", "https://key@localhost/1", "test", "1.0"))
    assertTrue(Sentry.isEnabled())
    // Sentry keeps its cache in a folder of the DSN's hash under the epoch's folder.
    assertEquals(File(cacheRoot, epoch).absolutePath, File(Sentry.getCurrentScopes().options.cacheDirPath!!).parent)
    assertFalse(stale.exists())
    assertTrue(foreign.exists())

    assertEquals(true, host.call("captureEnvelope", envelope(), epoch, false))
    // A capture under an epoch other than the current one is declined.
    assertEquals(false, host.call("captureEnvelope", envelope(), UUID.randomUUID().toString(), false))
    assertEquals(true, host.call("captureEnvelope", envelope(), epoch, true))
    // The captured envelopes leave at least one envelope file inside the epoch's cache folder.
    assertTrue(File(cacheRoot, epoch).walk().any { it.isFile && it.name.endsWith(".envelope") })

    host.call("blockUploads")
    assertEquals(false, (host.call("getPreference") as Map<*, *>)["enabled"])
    // After blockUploads the same epoch can no longer capture.
    assertEquals(false, host.call("captureEnvelope", envelope(), epoch, false))
  }
}
