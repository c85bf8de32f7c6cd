/*
 * Returns the KType of ByteArray whenever this object is called as a function.
 */
package app.zaldeno.pcmstreamplayer

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object WordpalPCMStreamPlayerModuleAsyncFunction22ByteArrayType : () -> KType {
	override operator fun invoke(): KType = typeOf<ByteArray>()
}
