/*
 * Marks the current stream as ended, emits a stream_ended playback summary and then re-evaluates
 * state. Stale epochs, stale generations and generations of zero or less are ignored.
 */
package app.zaldeno.pcmstreamplayer

internal class StreamEndedTask(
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
        module.streamEnded = true
        module.emitPlaybackSummaryLocked("stream_ended")
        module.evaluateStateLocked()
    }
}
