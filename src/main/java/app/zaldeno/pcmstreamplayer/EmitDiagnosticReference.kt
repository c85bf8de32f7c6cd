/*
 * Passes a string and a map straight to the bound module's emitDiagnostic.
 */
package app.zaldeno.pcmstreamplayer

internal class EmitDiagnosticReference(private val receiver: WordpalPCMStreamPlayerModule) : Function2<String, Map<String, Any?>, Unit> {
	override fun invoke(p1: String, p2: Map<String, Any?>) = receiver.emitDiagnostic(p1, p2)
}
