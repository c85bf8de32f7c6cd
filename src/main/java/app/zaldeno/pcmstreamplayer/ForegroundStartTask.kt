/*
 * Starts the foreground call service for an epoch with the given title and text, and blocks for up
 * to five seconds waiting for the start to finish.
 */
package app.zaldeno.pcmstreamplayer

import java.util.concurrent.TimeUnit

internal class ForegroundStartTask(
    private val module: WordpalPCMStreamPlayerModule,
    private val epoch: Long,
    private val title: String,
    private val text: String,
) : () -> Unit {
    override fun invoke() {
        // Without a React context the task throws before any service is started.
        val context = module.appContext.reactContext ?: throw IllegalStateException(
            "application context unavailable",
        )
        try {
            ForegroundCallService.start(
                context,
                epoch,
                title,
                text,
            ).get(5, TimeUnit.SECONDS)
        } catch (exception: Exception) {
            // On a timeout or any start failure, the service for this epoch is stopped before the
            // exception is rethrown.
            ForegroundCallService.stop(context, epoch)
            throw exception
        }
    }
}
