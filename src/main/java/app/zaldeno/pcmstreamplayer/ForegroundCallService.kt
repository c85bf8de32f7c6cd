/*
 * Runs a foreground service with an ongoing notification and a partial wake lock for a voice call
 * identified by a numeric epoch. start records the epoch and a pending future under a shared lock,
 * then launches the service. onStartCommand goes foreground only if the delivered epoch still
 * matches, then completes that future; on error it fails the future and resets. stop clears the
 * epoch, fails any pending future and stops the service, and onDestroy releases the wake lock. The
 * epoch and future live in the companion, so every service instance shares them.
 */
package app.zaldeno.pcmstreamplayer

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import java.util.concurrent.CompletableFuture

internal class ForegroundCallService : Service() {
    /**
     * Acquired at most once per service instance and released only in onDestroy, so repeated start
     * commands do not stack acquisitions.
     */
    private var callWakeLock: PowerManager.WakeLock? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A missing extra reads as 0, which the check below rejects.
        val epoch = intent?.getLongExtra(EXTRA_EPOCH, 0L) ?: 0L
        synchronized(lock) {
            // Drops stale intents. For example, after start with epoch 5 and a stop that reset the
            // requested epoch to 0, a late intent carrying 5 no longer matches, so the service
            // stops instead of going foreground.
            if (epoch <= 0L || epoch != requestedEpoch) {
                stopSelf(startId)
                return START_NOT_STICKY
            }
            try {
                val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    manager.createNotificationChannel(
                        NotificationChannel(
                            CHANNEL,
                            intent?.getStringExtra(EXTRA_TITLE) ?: "Zaldeno",
                            NotificationManager.IMPORTANCE_LOW,
                        ),
                    )
                }

                @Suppress("DEPRECATION")
                val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Notification.Builder(this, CHANNEL)
                } else Notification.Builder(this)
                builder
                    .setContentTitle(intent?.getStringExtra(EXTRA_TITLE))
                    .setContentText(intent?.getStringExtra(EXTRA_TEXT))
                    .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setOngoing(true)
                packageManager.getLaunchIntentForPackage(packageName)?.let { launch ->
                    builder.setContentIntent(
                        PendingIntent.getActivity(
                            this,
                            0,
                            launch,
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                        ),
                    )
                }
                // From API 30 the microphone type is declared so audio capture may continue in
                // this foreground service.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    startForeground(NOTIFICATION_ID, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
                } else {
                    startForeground(NOTIFICATION_ID, builder.build())
                }
                if (callWakeLock == null) {
                    callWakeLock = (getSystemService(Context.POWER_SERVICE) as PowerManager)
                        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Zaldeno:VoiceCall")
                        .also(PowerManager.WakeLock::acquire)
                }
                // The future stays set after it completes, so a repeated start with the same epoch
                // gets it back already completed.
                ready?.complete(Unit)
            } catch (exception: Exception) {
                ready?.completeExceptionally(exception)
                // Resetting to idle lets a later start with a new epoch proceed.
                requestedEpoch = 0L
                ready = null
                stopSelf(startId)
            }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        callWakeLock?.takeIf(PowerManager.WakeLock::isHeld)?.release()
        callWakeLock = null
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "zaldeno_voice_call"
        private const val NOTIFICATION_ID = 61012
        private val lock = Any()
        private var requestedEpoch = 0L
        private var ready: CompletableFuture<Unit>? = null

        fun start(context: Context, epoch: Long, title: String, text: String): CompletableFuture<Unit> =
            synchronized(lock) {
                // The same epoch with an existing future returns that future, so a duplicate start
                // does not launch the service again.
                ready?.takeIf { requestedEpoch == epoch }?.let { return@synchronized it }
                // A different epoch while one is active throws; the old epoch must be stopped
                // first.
                if (requestedEpoch != 0L) {
                    throw IllegalStateException("previous background call has not stopped")
                }
                CompletableFuture<Unit>().also { pending ->
                    requestedEpoch = epoch
                    ready = pending
                    val intent = Intent(context, ForegroundCallService::class.java)
                        .putExtra(EXTRA_EPOCH, epoch)
                        .putExtra(EXTRA_TITLE, title)
                        .putExtra(EXTRA_TEXT, text)
                    // If the platform refuses the start, the state is rolled back and the future
                    // comes back already failed instead of the call throwing.
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            context.startForegroundService(intent)
                        } else {
                            context.startService(intent)
                        }
                    } catch (exception: Exception) {
                        requestedEpoch = 0L
                        ready = null
                        pending.completeExceptionally(exception)
                    }
                }
            }

        fun stop(context: Context, epoch: Long) {
            synchronized(lock) {
                // A stop for any epoch other than the current one is ignored, so a late stop from
                // an ended call cannot end a newer one.
                if (epoch <= 0L || requestedEpoch != epoch) return
                requestedEpoch = 0L
                // This has no effect if the future already completed; otherwise a caller still
                // waiting sees that the call ended.
                ready?.completeExceptionally(IllegalStateException("background call ended"))
                ready = null
                context.stopService(Intent(context, ForegroundCallService::class.java))
            }
        }

        private const val EXTRA_EPOCH = "epoch"
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_TEXT = "text"
    }
}
