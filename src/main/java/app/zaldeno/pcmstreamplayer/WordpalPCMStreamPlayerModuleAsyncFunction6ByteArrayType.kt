/*
 * Returns the KType of ByteArray whenever this object is called as a function.
 */
package app.zaldeno.pcmstreamplayer

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object WordpalPCMStreamPlayerModuleAsyncFunction6ByteArrayType : () -> KType {
	override operator fun invoke(): KType = typeOf<ByteArray>()
}
