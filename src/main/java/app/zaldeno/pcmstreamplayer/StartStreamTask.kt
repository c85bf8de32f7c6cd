/*
 * Begins a new playback stream generation. It stops and releases the previous track, then creates
 * fresh diagnostics tagged with the epoch, the engine generation and the stream generation.
 */
package app.zaldeno.pcmstreamplayer

internal class StartStreamTask(
    private val queuedEpoch: Long,
    private val module: WordpalPCMStreamPlayerModule,
    private val queuedGeneration: Int,
) : Runnable {
    override fun run() {
        // Only a strictly higher generation is accepted, so duplicate or out-of-order starts are
        // ignored. For example, 3 arriving after 4 is dropped.
        if (
            queuedEpoch != module.activeEpoch ||
            module.currentProfile == null ||
            queuedGeneration <= module.currentStreamGeneration
        ) {
            return
        }
        module.currentStreamGeneration = queuedGeneration
        module.stopLocked(false)
        module.releaseTrackLocked()
        module.playbackDiagnostics = PlaybackDiagnostics(
            queuedEpoch,
            module.engineGeneration,
            queuedGeneration,
        )
    }
}
