/*
 * Exposes an Expo native module that starts Alipay payments from JavaScript and reports diagnostic
 * details. On creation it reads the sandbox or online environment from the app's manifest metadata
 * and sets the Alipay SDK to match. Before calling the SDK, pay checks the order string, the
 * current activity and that the matching Alipay client is installed. Payments run on one
 * background thread, and an atomic flag allows only one at a time. The executor is shut down when
 * the module is destroyed.
 */
package app.zaldeno.alipay

import android.content.pm.PackageManager
import android.os.Build
import com.alipay.sdk.app.EnvUtils
import com.alipay.sdk.app.PayTask
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Manifest meta-data key whose value must be exactly "sandbox" or "online", or module creation
 * fails.
 */
private const val ALIPAY_ENVIRONMENT_META_DATA = "app.zaldeno.alipay.ENVIRONMENT"

/**
 * Client that pay requires when the environment is online; the sandbox environment requires the
 * client below instead.
 */
private const val ONLINE_ALIPAY_PACKAGE = "com.eg.android.AlipayGphone"

private const val SANDBOX_ALIPAY_PACKAGE = "com.eg.android.AlipayGphoneRC"

class ZaldenoAlipayModule : Module() {
    /**
     * Assigned only in OnCreate and always holds "sandbox" or "online" after that.
     */
    private lateinit var environment: String
    /**
     * A single thread keeps the blocking payV2 call off the caller's thread and runs submitted
     * payments one after another.
     */
    private val payExecutor = Executors.newSingleThreadExecutor()
    /**
     * Becomes true when pay claims it and goes back to false in the payment task's finally block.
     */
    internal val paymentInProgress = AtomicBoolean(false)

    override fun definition() = ModuleDefinition {
        Name("ZaldenoAlipay")

        OnCreate {
            environment = readConfiguredEnvironment()
            // Only the exact value "sandbox" selects SANDBOX, and readConfiguredEnvironment has
            // already limited the value to two choices.
            EnvUtils.setEnv(
                if (environment == "sandbox") EnvUtils.EnvEnum.SANDBOX else EnvUtils.EnvEnum.ONLINE
            )
        }

        OnDestroy {
            // Interrupts a payment that is running and drops any queued tasks.
            payExecutor.shutdownNow()
        }

        AsyncFunction("getDiagnostics") {
            val activity = appContext.currentActivity

            // sdkVersion is null when no activity is current, and environment is read back from
            // the SDK rather than from the field.
            mapOf(
                "sdkVersion" to activity?.let { PayTask(it).version },
                "environment" to if (EnvUtils.isSandBox()) "sandbox" else "online",
                "sandboxClientInstalled" to isPackageInstalled(SANDBOX_ALIPAY_PACKAGE),
                "onlineClientInstalled" to isPackageInstalled(ONLINE_ALIPAY_PACKAGE),
            )
        }

        AsyncFunction("pay") { order: String, promise: Promise ->
            if (order.isBlank()) {
                promise.reject(CodedException("ERR_ALIPAY_ORDER_EMPTY", "alipay order is empty", null))
                return@AsyncFunction
            }

            val activity = appContext.currentActivity
            if (activity == null) {
                promise.reject(
                    CodedException(
                        "ERR_ALIPAY_ACTIVITY_UNAVAILABLE",
                        "current activity is unavailable",
                        null
                    )
                )
                return@AsyncFunction
            }

            val requiredClientPackage = if (environment == "sandbox") {
                SANDBOX_ALIPAY_PACKAGE
            } else {
                ONLINE_ALIPAY_PACKAGE
            }

            if (!isPackageInstalled(requiredClientPackage)) {
                promise.reject(
                    CodedException(
                        "ERR_ALIPAY_CLIENT_MISSING",
                        "required alipay client is not installed",
                        null
                    )
                )
                return@AsyncFunction
            }

            // Atomically claims the flag, so a second call made while a payment is running is
            // rejected rather than queued.
            if (!paymentInProgress.compareAndSet(false, true)) {
                promise.reject(
                    CodedException(
                        "ERR_ALIPAY_PAYMENT_IN_PROGRESS",
                        "alipay payment is already in progress",
                        null
                    )
                )
                return@AsyncFunction
            }

            payExecutor.execute {
                try {
                    // Blocks until Alipay returns; only resultStatus and memo from its result map
                    // reach JavaScript.
                    val result = PayTask(activity).payV2(order, true)
                    promise.resolve(
                        mapOf(
                            "resultStatus" to result["resultStatus"],
                            "memo" to result["memo"],
                        )
                    )
                } catch (error: Throwable) {
                    promise.reject(CodedException("ERR_ALIPAY_PAY_FAILED", "alipay payment failed", error))
                } finally {
                    // Runs on success and on a thrown error alike, so a failed payment does not
                    // block later ones.
                    paymentInProgress.set(false)
                }
            }
        }
    }

    private fun readConfiguredEnvironment(): String {
        val context = appContext.reactContext
            ?: error("react context is unavailable")

        // API 33 and later use the ApplicationInfoFlags overload, and older releases use the
        // deprecated int-flag overload.
        val applicationInfo =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getApplicationInfo(
                    context.packageName,
                    PackageManager.ApplicationInfoFlags.of(
                        PackageManager.GET_META_DATA.toLong(),
                    ),
                )
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getApplicationInfo(
                    context.packageName,
                    PackageManager.GET_META_DATA,
                )
            }

        // The check is case-sensitive, so "Sandbox" or a missing key throws here and stops module
        // creation.
        return applicationInfo.metaData
            ?.getString(ALIPAY_ENVIRONMENT_META_DATA)
            ?.takeIf { it == "sandbox" || it == "online" }
            ?: error("alipay environment metadata is missing or invalid")
    }

    private fun isPackageInstalled(packageName: String): Boolean {
        // With no react context this reports false, which makes pay reject with
        // ERR_ALIPAY_CLIENT_MISSING.
        val context = appContext.reactContext ?: return false

        // getPackageInfo throws NameNotFoundException for an absent package, so returning normally
        // means the package is installed.
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(
                    packageName,
                    PackageManager.PackageInfoFlags.of(0),
                )
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(packageName, 0)
            }
            true
        } catch (_: PackageManager.NameNotFoundException) {
            false
        }
    }
}
