/*
 * Switches the module to one of four audio profiles for a transition epoch. It quiesces the old
 * setup, bumps the engine generation and picks the playback mode. For call-duplex it also checks
 * the media audio mode, starts capture and starts the capture monitor.
 */
package app.zaldeno.pcmstreamplayer

internal class ProfileApplyTask(
    private val profile: String,
    private val transitionEpoch: Long,
    private val module: WordpalPCMStreamPlayerModule,
) : () -> Unit {
    override fun invoke() {
        if (profile !in setOf("playback", "capture", "processed-capture", "call-duplex")) {
            throw IllegalArgumentException("invalid audio profile")
        }
        // An epoch older than the last applied one is rejected. An equal epoch is allowed, so a
        // retry within the same epoch goes ahead.
        if (transitionEpoch < module.lastAppliedProfileEpoch) {
            throw IllegalStateException("stale audio epoch")
        }
        // Reapplying the active profile in the same epoch is a no-op, and the engine generation
        // stays the same.
        if (transitionEpoch == module.activeEpoch && module.currentProfile == profile) return
        module.lastAppliedProfileEpoch = transitionEpoch
        module.quiesceResourcesLocked()
        module.activeEpoch = transitionEpoch
        // Each applied profile gets a new engine generation, so capture identities built after
        // this point differ from earlier ones.
        module.engineGeneration += 1
        // Only processed-capture uses VOICE_CHAT. Every other profile, call-duplex included, uses
        // PLAYBACK.
        module.playbackMode = if (profile == "processed-capture") {
            WordpalPCMStreamPlayerModule.PlaybackMode.VOICE_CHAT
        } else {
            WordpalPCMStreamPlayerModule.PlaybackMode.PLAYBACK
        }
        try {
            if (profile == "call-duplex") {
                module.checkMediaAudioModeLocked()
                // Capture starts at 16000 Hz, the only rate DuplexStartTask accepts, with recorder
                // generation 0.
                module.duplexCapture.start(
                    16_000,
                    CaptureIdentity(
                        transitionEpoch,
                        module.engineGeneration,
                        0L,
                    ),
                    3_000L,
                )
            }
            // currentProfile is assigned only after capture has started.
            module.currentProfile = profile
            if (profile == "call-duplex") module.startCaptureMonitorLocked()
        } catch (exception: Exception) {
            // Leave no half-applied profile behind before rethrowing.
            try {
                module.quiesceResourcesLocked()
            } catch (cleanup: Exception) {
                exception.addSuppressed(cleanup)
            }
            throw exception
        }
    }
}
