/*
 * Records the epoch as last applied and quiesces resources. It is skipped only when a later epoch
 * was already applied.
 */
package app.zaldeno.pcmstreamplayer

internal class EpochQuiesceTask(
    private val transitionEpoch: Long,
    private val module: WordpalPCMStreamPlayerModule,
) : () -> Unit {
    override fun invoke() {
        if (transitionEpoch < module.lastAppliedProfileEpoch) return
        module.lastAppliedProfileEpoch = transitionEpoch
        module.quiesceResourcesLocked()
    }
}
