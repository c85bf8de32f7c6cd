package app.zaldeno.pcmstreamplayer

/**
 * Reference to [WordpalPCMStreamPlayerModule.emitMicData] bound to the given module.
 */
internal class EmitMicDataReference(private val receiver: WordpalPCMStreamPlayerModule) : Function3<CaptureIdentity, ShortArray, Int, Unit> {
	/**
	 * Passes all three arguments through unchanged, and the module stays reachable while this
	 * instance is held.
	 */
	override fun invoke(p1: CaptureIdentity, p2: ShortArray, p3: Int) = receiver.emitMicData(p1, p2, p3)
}
