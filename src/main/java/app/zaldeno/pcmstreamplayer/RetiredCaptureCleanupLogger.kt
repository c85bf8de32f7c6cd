/*
 * Logs an exception from retired capture cleanup under the shared tag. It is passed as the error
 * callback to duplexCapture.close.
 */
package app.zaldeno.pcmstreamplayer

import android.util.Log

internal object RetiredCaptureCleanupLogger : (Exception) -> Unit {
    override fun invoke(exception: Exception) {
        Log.e(TAG, "retired capture cleanup failed", exception)
    }
}

private const val TAG = "WordpalPCMStreamPlayer"
