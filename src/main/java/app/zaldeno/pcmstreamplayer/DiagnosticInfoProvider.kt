/*
 * Exposes the module's diagnosticInfoLocked map as a plain function that callers can invoke.
 */
package app.zaldeno.pcmstreamplayer

internal class DiagnosticInfoProvider(
    private val module: WordpalPCMStreamPlayerModule,
) : () -> Map<String, Any?> {
    override fun invoke(): Map<String, Any?> = module.diagnosticInfoLocked()
}
