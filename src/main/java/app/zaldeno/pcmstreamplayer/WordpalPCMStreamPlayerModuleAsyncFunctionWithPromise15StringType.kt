/*
 * Returns the KType of String whenever this object is called as a function.
 */
package app.zaldeno.pcmstreamplayer

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object WordpalPCMStreamPlayerModuleAsyncFunctionWithPromise15StringType : () -> KType {
	override operator fun invoke(): KType = typeOf<String>()
}
