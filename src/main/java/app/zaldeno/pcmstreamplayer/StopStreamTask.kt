/*
 * Calls stopLocked(true) only when the epoch and a positive stream generation both still match the
 * current ones.
 */
package app.zaldeno.pcmstreamplayer

internal class StopStreamTask(
    private val queuedEpoch: Long,
    private val module: WordpalPCMStreamPlayerModule,
    private val queuedGeneration: Int,
) : Runnable {
    override fun run() {
        if (
            queuedEpoch != module.activeEpoch ||
            queuedGeneration <= 0 ||
            queuedGeneration != module.currentStreamGeneration
        ) {
            return
        }
        module.stopLocked(true)
    }
}
