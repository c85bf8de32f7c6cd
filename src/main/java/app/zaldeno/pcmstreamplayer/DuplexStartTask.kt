/*
 * Checks a duplex capture start request and then starts delivery for one recorder generation. It
 * returns the sample rate in use together with the current engine generation.
 */
package app.zaldeno.pcmstreamplayer

internal class DuplexStartTask(
    private val mode: String,
    private val module: WordpalPCMStreamPlayerModule,
    private val transitionEpoch: Long,
    private val requestedSampleRate: Int,
    private val recorderGeneration: Long,
) : () -> Any {
    override fun invoke(): Any {
        // A start queued before a profile change carries an old epoch, so it fails here instead of
        // attaching to the new session.
        if (
            mode != "duplex" ||
            module.currentProfile != "call-duplex" ||
            transitionEpoch != module.activeEpoch
        ) {
            throw IllegalStateException(
                "duplex capture requires the current call profile",
            )
        }
        // Only 16 kHz is accepted. For example, 48000 throws before any module state changes.
        if (requestedSampleRate != 16_000) {
            throw IllegalArgumentException("unsupported duplex capture sample rate")
        }
        // This is stored before delivery starts, so DuplexStopTask clears it later only if the
        // same generation is still requested.
        module.requestedRecorderGeneration = recorderGeneration
        // While a recovery is pending, delivery is not started and the fixed rate is reported.
        return mapOf(
            "sampleRate" to if (module.recoveryTask == null) {
                // The rate comes from startDelivery, tagged with the epoch, the engine generation
                // and the recorder generation.
                module.duplexCapture.startDelivery(
                    CaptureIdentity(
                        transitionEpoch,
                        module.engineGeneration,
                        recorderGeneration,
                    ),
                )
            } else {
                16_000
            },
            "engineGeneration" to module.engineGeneration,
        )
    }
}
