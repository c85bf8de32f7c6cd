/*
 * Exercises the Alipay module through ModuleHost on a Robolectric MainActivity. The first test
 * checks the diagnostics map and the order of pay rejections: blank order, then no activity, then
 * no sandbox client. It then installs the sandbox client's package and pays. The second test holds
 * a payment open with PayTask.answerForTest to show that a concurrent pay is refused. It also
 * shows that a thrown payV2 rejects only its own call. Every host goes into hosts so tearDown can
 * destroy it, and tearDown clears the test answer so no test inherits another's PayTask behaviour.
 */
package app.zaldeno.alipay

import android.app.Activity
import android.content.pm.PackageInfo
import com.alipay.sdk.app.PayTask
import com.zaldeno.mobile.MainActivity
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.ModuleHost
import expo.modules.kotlin.exception.CodedException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ZaldenoAlipayModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  private val hosts = mutableListOf<ModuleHost<ZaldenoAlipayModule>>()

  /**
   * The default is the running MainActivity; passing null builds a context with no current
   * activity, which is how ERR_ALIPAY_ACTIVITY_UNAVAILABLE is reached.
   */
  private fun alipay(currentActivity: Activity? = activity) =
    ModuleHost(ZaldenoAlipayModule(), AppContext(app, currentActivity)).also { it.create(); hosts += it }

  /**
   * Returns the code of the CodedException that a synchronous pay throws; assertThrows fails the
   * test if pay returns normally.
   */
  private fun rejection(host: ModuleHost<*>, order: String) =
    assertThrows(CodedException::class.java) { host.call("pay", order) }.code

  @After
  fun tearDown() {
    hosts.forEach { it.destroy() }
    // Resets PayTask so later tests see its default answer rather than a blocking or throwing one.
    PayTask.answerForTest(null)
  }

  @Test
  fun diagnosticsAndPaymentOnTheSandboxClient() {
    val host = alipay()
    // The SDK version is read from PayTask itself so the expectation follows the library, and a
    // fresh Robolectric package manager has neither client installed.
    assertEquals(
      mapOf(
        "sdkVersion" to PayTask(activity).version,
        "environment" to "sandbox",
        "sandboxClientInstalled" to false,
        "onlineClientInstalled" to false,
      ),
      host.call("getDiagnostics"),
    )
    // An order of a single space is refused as empty, before the activity or client is looked at.
    assertEquals("ERR_ALIPAY_ORDER_EMPTY", rejection(host, " "))
    assertEquals("ERR_ALIPAY_ACTIVITY_UNAVAILABLE", rejection(alipay(null), "app_id=1"))
    // With an activity but no sandbox package installed, the next refusal is the missing client.
    assertEquals("ERR_ALIPAY_CLIENT_MISSING", rejection(host, "app_id=1"))

    shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.eg.android.AlipayGphoneRC" })
    assertEquals(true, (host.call("getDiagnostics") as Map<*, *>)["sandboxClientInstalled"])
    val result = host.call("pay", "app_id=1") as Map<*, *>
    // With no test answer set, PayTask's default result status is 6001; the memo is compared with
    // a direct payV2 call instead of a fixed string.
    assertEquals("6001", result["resultStatus"])
    assertEquals(PayTask(activity).payV2("app_id=1", true)["memo"], result["memo"])
  }

  @Test
  fun secondPaymentWhileOneRunsIsRejected() {
    shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.eg.android.AlipayGphoneRC" })
    val release = CountDownLatch(1)
    // The answer blocks for up to 5 s until release counts down, so the first payment is still
    // running when the second arrives.
    PayTask.answerForTest {
      release.await(5, TimeUnit.SECONDS)
      mapOf("resultStatus" to "9000", "memo" to "paid", "result" to "")
    }
    val host = alipay()
    val first = host.callAsync("pay", "app_id=1")
    assertEquals("ERR_ALIPAY_PAYMENT_IN_PROGRESS", rejection(host, "app_id=2"))
    release.countDown()
    // The module's result keeps resultStatus and memo only; the answer's result field is absent.
    assertEquals(mapOf("resultStatus" to "9000", "memo" to "paid"), first.get(5, TimeUnit.SECONDS))
    // A thrown payV2 rejects its call and frees the next payment.
    PayTask.answerForTest { error("client crashed") }
    // callAsync's future wraps the module's CodedException in an ExecutionException, hence the
    // cause lookup.
    val failed = assertThrows(ExecutionException::class.java) { host.callAsync("pay", "app_id=3").get(5, TimeUnit.SECONDS) }
    assertEquals("ERR_ALIPAY_PAY_FAILED", (failed.cause as CodedException).code)
    PayTask.answerForTest(null)
    // The failed payment did not leave the module busy: a new pay runs and gets PayTask's default
    // 6001.
    assertEquals("6001", (host.call("pay", "app_id=4") as Map<*, *>)["resultStatus"])
  }
}
