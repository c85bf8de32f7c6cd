/*
 * Exposes an Expo module through which JavaScript turns Sentry error reporting on or off,
 * initializes the SDK and hands it serialized envelopes. A single ReportingGate is built lazily
 * from a private SharedPreferences file that holds an enabled flag and a UUID epoch. The gate is
 * consulted at init, in beforeSend, in the transport gate and before each envelope capture. Each
 * epoch caches under its own directory, and other UUID-named epoch directories are deleted on
 * disable and on init. Lifecycle calls hold lifecycleLock so Sentry init and close never
 * interleave.
 */
package app.zaldeno.reporting

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.util.Base64
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import io.sentry.Hint
import io.sentry.IConnectionStatusProvider
import io.sentry.Sentry
import io.sentry.android.core.InternalSentrySdk
import io.sentry.android.core.SentryAndroidOptions
import io.sentry.protocol.SentryId
import io.sentry.react.RNSentrySDK
import io.sentry.transport.ITransportGate
import java.io.ByteArrayInputStream
import java.io.File
import java.util.UUID

private const val PREFERENCE_FILE = "zaldeno_error_reporting"
private const val PREFERENCE_ENABLED = "enabled"
private const val PREFERENCE_EPOCH = "epoch"

class ZaldenoErrorReportingModule : Module() {
    /**
     * Guards building the gate, the preferences and cacheRoot fields, and each init or close
     * sequence.
     */
    private val lifecycleLock = Any()

    /**
     * Read without the lock by blockUploads and captureEnvelope; written only inside reportingGate
     * while holding lifecycleLock.
     */
    @Volatile
    private var gate: ReportingGate? = null

    /**
     * Set together with cacheRoot when the gate is first built, so persistPreference returns false
     * before then.
     */
    private var preferences: SharedPreferences? = null
    private var cacheRoot: File? = null

    /**
     * Epoch that Sentry was last initialized for, or null after a close; captureEnvelope refuses
     * envelopes tagged with any other epoch.
     */
    @Volatile
    internal var initializedEpoch: String? = null

    override fun definition() = ModuleDefinition {
        Name("ZaldenoErrorReporting")
        // Loads the stored preference as soon as the module is created, before any JavaScript
        // call.
        OnCreate { reportingGate() }
        Function("getPreference") { reportingGate().snapshot() }
        Function("blockUploads") {
            // Reuses an existing gate without taking lifecycleLock, so blocking does not wait
            // behind a running initialize.
            val resolvedGate = gate ?: reportingGate()
            // The in-memory block happens before persisting, so a persistence failure, swallowed
            // below, does not surface to JavaScript.
            resolvedGate.block()
            try {
                resolvedGate.blockAndPersist(::persistPreference)
            } catch (_: IllegalStateException) {
            }
        }
        // Returns false when no gate exists yet, when whenAllowed yields null, or when decoding,
        // deserializing or capturing fails.
        Function("captureEnvelope") { base64Envelope: String, epoch: String, hardCrashed: Boolean ->
            gate?.whenAllowed(epoch) {
                // An epoch mismatch means the envelope belongs to a reporting session that was
                // disabled or replaced.
                if (initializedEpoch != epoch || !Sentry.isEnabled()) {
                    return@whenAllowed false
                }
                try {
                    // Malformed Base64 throws IllegalArgumentException, which the catch below
                    // turns into false.
                    val envelopeBytes = Base64.decode(base64Envelope, Base64.DEFAULT)
                    val scopes = Sentry.getCurrentScopes()
                    scopes.options.serializer
                        .deserializeEnvelope(ByteArrayInputStream(envelopeBytes))
                        ?.let { envelope ->
                            if (hardCrashed) {
                                // After a hard crash the envelope goes to the disk cache rather
                                // than being sent immediately.
                                scopes.options.envelopeDiskCache.storeEnvelope(envelope, Hint())
                            } else {
                                // Success is counted only when a non-empty event id comes back.
                                InternalSentrySdk.captureEnvelope(envelopeBytes, true)
                                    ?.let { it != SentryId.EMPTY_ID } == true
                            }
                        } == true
                } catch (_: Exception) {
                    false
                }
            } ?: false
        }

        AsyncFunction("setEnabled") { enabled: Boolean, epoch: String ->
            synchronized(lifecycleLock) {
                val resolvedGate = reportingGate()
                // The gate computes the change and writes it through persistPreference; its result
                // is what JavaScript receives.
                val change = resolvedGate.change(enabled, epoch, ::persistPreference)
                if (!enabled) {
                    Sentry.close()
                    initializedEpoch = null
                    // Deletes every epoch directory except the gate's current epoch, which may now
                    // differ from the one that was initialized.
                    removeInactiveCaches(resolvedGate.epoch())
                }
                change
            }
        }

        AsyncFunction("initialize") { dsn: String, environment: String, releaseValue: String ->
            synchronized(lifecycleLock) {
                val parsedDsn = Uri.parse(dsn)
                if (parsedDsn.scheme != "https" || parsedDsn.host.isNullOrEmpty()) {
                    return@synchronized false
                }
                val resolvedGate = reportingGate()
                // A null epoch from activate means reporting may not start, so initialize reports
                // false.
                val activeEpoch = resolvedGate.activate() ?: return@synchronized false
                // Already running for this epoch, so the SDK is not initialized a second time.
                if (initializedEpoch == activeEpoch) return@synchronized true
                try {
                    val context = requireContext()
                    val activeCacheRoot = File(requireCacheRoot(), activeEpoch)
                    if (!activeCacheRoot.isDirectory && !activeCacheRoot.mkdirs()) {
                        // Throws into the catch below, which blocks the gate and closes Sentry.
                        error("reporting cache unavailable")
                    }
                    removeInactiveCaches(activeEpoch)
                    RNSentrySDK.init(context, Sentry.OptionsConfiguration<SentryAndroidOptions> { options ->
                        options.dsn = dsn
                        options.environment = environment
                        if (releaseValue.isNotEmpty()) options.release = releaseValue
                        options.cacheDirPath = activeCacheRoot.absolutePath
                        options.maxCacheItems = 30
                        options.maxBreadcrumbs = 50
                        options.isSendDefaultPii = false
                        options.tracesSampleRate = 0.0
                        // Every breadcrumb is discarded.
                        options.setBeforeBreadcrumb { _, _ -> null }
                        // Re-checks the gate when each event is sent, so events raised before a
                        // disable are dropped.
                        options.setBeforeSend { event, _ ->
                            if (!resolvedGate.allows(activeEpoch)) {
                                return@setBeforeSend null
                            }
                            // Events coming from the JS exception reporting path are dropped
                            val shouldDrop =
                                event.exceptions.orEmpty().any { e ->
                                    e.type.orEmpty().contains("Unhandled JS Exception") ||
                                        e.value.orEmpty().contains("ExceptionsManager.reportException")
                                }
                            if (shouldDrop) null else event
                        }
                        options.setTransportGate(
                            ITransportGate {
                                // Sends only while the gate allows this epoch and the connection
                                // is not known to be disconnected; unknown status still passes.
                                resolvedGate.allows(activeEpoch) &&
                                    options.connectionStatusProvider.connectionStatus !=
                                    IConnectionStatusProvider.ConnectionStatus.DISCONNECTED
                            })
                        options.setTransportFactory(ReportingTransportFactory(resolvedGate, activeEpoch))
                    })
                    // blockUploads can run during init without the lock, so the gate is checked
                    // again after init.
                    if (!resolvedGate.allows(activeEpoch)) {
                        Sentry.close()
                        return@synchronized false
                    }
                    initializedEpoch = activeEpoch
                    true
                } catch (_: Throwable) {
                    // Any failure, including context or cache errors, leaves the gate blocked and
                    // Sentry closed.
                    resolvedGate.block()
                    Sentry.close()
                    initializedEpoch = null
                    false
                }
            }
        }

        OnDestroy {
            // Blocks before waiting on the lock, so sends in flight see the block before close
            // runs.
            reportingGate().block()
            synchronized(lifecycleLock) {
                Sentry.close()
                initializedEpoch = null
            }
        }
    }

    private fun reportingGate(): ReportingGate =
        synchronized(lifecycleLock) {
            gate
                ?: run {
                    val ctx = requireContext()
                    cacheRoot = File(ctx.cacheDir, "zaldeno-reporting")
                    val store = ctx.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE)
                    preferences = store
                    val preference =
                        try {
                            // Either key being present means a preference was stored earlier, so
                            // the stored epoch must be valid.
                            if (store.contains(PREFERENCE_ENABLED) || store.contains(PREFERENCE_EPOCH)) {
                                val storedEpoch = store.getString(PREFERENCE_EPOCH, null)
                                // UUID.fromString(...).toString() yields the lowercase canonical
                                // form, so an uppercase or non-canonical stored epoch fails this
                                // check and falls back below.
                                check(storedEpoch != null && UUID.fromString(storedEpoch).toString() == storedEpoch)
                                ReportingPreference(
                                    enabled = store.getBoolean(PREFERENCE_ENABLED, false),
                                    epoch = storedEpoch,
                                )
                            } else {
                                // First launch starts enabled with a new epoch; a failed commit
                                // throws via check and also falls back.
                                val created = ReportingPreference(enabled = true, epoch = UUID.randomUUID().toString())
                                check(
                                    store
                                        .edit()
                                        .putBoolean(PREFERENCE_ENABLED, created.enabled)
                                        .putString(PREFERENCE_EPOCH, created.epoch)
                                        .commit(),
                                )
                                created
                            }
                        } catch (_: Exception) {
                            // The fallback is disabled and uses a fresh epoch that is not written
                            // to storage.
                            ReportingPreference(enabled = false, epoch = UUID.randomUUID().toString())
                        }
                    ReportingGate(preference).also { gate = it }
                }
        }

    private fun requireContext(): Context =
        appContext.reactContext?.applicationContext ?: error("reporting context unavailable")

    /**
     * Uses a synchronous commit so the caller learns whether the write succeeded.
     */
    internal fun persistPreference(next: ReportingPreference): Boolean =
        preferences
            ?.edit()
            ?.putBoolean(PREFERENCE_ENABLED, next.enabled)
            ?.putString(PREFERENCE_EPOCH, next.epoch)
            ?.commit()
            ?: false

    private fun requireCacheRoot(): File = cacheRoot ?: error("reporting cache unavailable")

    private fun removeInactiveCaches(activeEpoch: String) {
        val root = requireCacheRoot()
        // listFiles returns null if the root is missing or unreadable, and then nothing is
        // deleted.
        root.listFiles()?.forEach { child ->
            if (child.name != activeEpoch && isOwnedEpochDirectory(root, child)) {
                deleteOwnedTree(root, child)
            }
        }
    }

    // Only UUID-named directories placed directly under the root, without links leading elsewhere
    private fun isOwnedEpochDirectory(
        root: File,
        child: File,
    ): Boolean {
        if (!child.isDirectory) return false
        // Requires the name to round-trip as a canonical UUID, which excludes any unrelated files
        // in the cache root.
        val normalized = runCatching { UUID.fromString(child.name).toString() }.getOrNull()
        // Comparing canonical paths rejects a UUID-named symlink whose target lies outside the
        // root.
        return normalized == child.name &&
            child.parentFile?.canonicalFile == root.canonicalFile &&
            child.canonicalFile == File(root.canonicalFile, child.name)
    }

    private fun deleteOwnedTree(
        root: File,
        file: File,
    ) {
        val relativePath = file.relativeTo(root).path
        // Each entry's canonical path must equal its path under the canonical root, so links
        // inside the tree are skipped rather than followed.
        if (file.canonicalFile != File(root.canonicalFile, relativePath)) return
        // Children are removed first because File.delete does not remove a non-empty directory.
        if (file.isDirectory) file.listFiles()?.forEach { child -> deleteOwnedTree(root, child) }
        file.delete()
    }
}
