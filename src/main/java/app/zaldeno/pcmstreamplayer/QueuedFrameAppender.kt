/*
 * Appends one queued frame to playback when it still belongs to the active epoch and the current
 * stream generation. Playback diagnostics are updated with how long the frame waited in the queue.
 */
package app.zaldeno.pcmstreamplayer

internal class QueuedFrameAppender(
    private val queuedEpoch: Long,
    private val module: WordpalPCMStreamPlayerModule,
    private val queuedGeneration: Int,
    private val queuedMetrics: PlaybackDiagnostics?,
    private val queuedAtNs: Long,
    private val queuedData: ByteArray,
    private val queuedCodec: Int,
) : Runnable {
    override fun run() {
        // A generation of 0 or less never matches. For example, a frame queued under epoch 4 and
        // run after the module moved to epoch 5 is counted in its original metrics and skipped.
        if (
            queuedEpoch != module.activeEpoch ||
            queuedGeneration <= 0 ||
            queuedGeneration != module.currentStreamGeneration
        ) {
            // The frame belongs to a superseded epoch or stream and is dropped.
            queuedMetrics?.dequeued(System.nanoTime() - queuedAtNs, true)
            return
        }
        val current = module.playbackDiagnostics
        // If the diagnostics were replaced after queuing, the new object never saw this enqueue.
        // It is counted there before the dequeue so its counts stay paired.
        if (current !== queuedMetrics) current?.enqueued(queuedData.size)
        current?.dequeued(System.nanoTime() - queuedAtNs)
        try {
            module.appendFrameLocked(queuedCodec, queuedData)
        } catch (exception: Exception) {
            // Outside call-duplex, append failures propagate. In call-duplex the failure is
            // reported as a diagnostic and the duplex session is invalidated for the current
            // engine generation.
            if (module.currentProfile != "call-duplex") throw exception
            module.emitDiagnostic(
                "android_playback_start_failed",
                module.diagnosticInfoLocked() + mapOf("reason" to exception.message),
            )
            module.invalidateDuplexLocked(
                CaptureIdentity(queuedEpoch, module.engineGeneration, 0L),
                "AUDIO_SESSION_FAILED: ${exception.message}",
            )
        }
    }
}
