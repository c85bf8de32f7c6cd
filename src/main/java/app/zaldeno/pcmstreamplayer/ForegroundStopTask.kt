/*
 * Stops the foreground call service for an epoch, and does nothing when no React context exists.
 */
package app.zaldeno.pcmstreamplayer

internal class ForegroundStopTask(
    private val module: WordpalPCMStreamPlayerModule,
    private val epoch: Long,
) : () -> Unit {
    override fun invoke() {
        module.appContext.reactContext?.let { ForegroundCallService.stop(it, epoch) }
    }
}
