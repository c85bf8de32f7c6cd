/*
 * Returns the KType of Long whenever this object is called as a function.
 */
package app.zaldeno.pcmstreamplayer

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object WordpalPCMStreamPlayerModuleAsyncFunctionWithPromise5LongType : () -> KType {
	override operator fun invoke(): KType = typeOf<Long>()
}
