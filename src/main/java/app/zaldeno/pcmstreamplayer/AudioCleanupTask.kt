/*
 * Runs the module's teardown: it quiesces resources and logs any exception, then closes duplex
 * capture with a logging error callback and calls releaseTrackLocked.
 */
package app.zaldeno.pcmstreamplayer

import android.util.Log

internal class AudioCleanupTask(
    private val module: WordpalPCMStreamPlayerModule,
) : Runnable {
    override fun run() {
        try {
            module.quiesceResourcesLocked()
        } catch (exception: Exception) {
            Log.e("WordpalPCMStreamPlayer", "audio cleanup failed", exception)
        } finally {
            module.duplexCapture.close(
                RetiredCaptureCleanupLogger,
            )
            module.releaseTrackLocked()
        }
    }
}
