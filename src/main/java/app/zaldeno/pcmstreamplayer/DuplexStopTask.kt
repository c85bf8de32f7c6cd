/*
 * Stops duplex capture delivery for an epoch and recorder generation, and clears the module's
 * requested recorder generation only when both still match.
 */
package app.zaldeno.pcmstreamplayer

internal class DuplexStopTask(
    private val transitionEpoch: Long,
    private val module: WordpalPCMStreamPlayerModule,
    private val recorderGeneration: Long,
) : () -> Unit {
    override fun invoke() {
        if (
            transitionEpoch == module.activeEpoch &&
            module.requestedRecorderGeneration == recorderGeneration
        ) {
            module.requestedRecorderGeneration = 0L
        }
        // stopDelivery is called even when the values no longer match, and it is given the current
        // engine generation.
        module.duplexCapture.stopDelivery(
            CaptureIdentity(
                transitionEpoch,
                module.engineGeneration,
                recorderGeneration,
            ),
        )
    }
}
