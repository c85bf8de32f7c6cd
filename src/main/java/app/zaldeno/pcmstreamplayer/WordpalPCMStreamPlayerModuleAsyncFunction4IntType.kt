/*
 * Returns the KType of Int each time this object is invoked.
 */
package app.zaldeno.pcmstreamplayer

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object WordpalPCMStreamPlayerModuleAsyncFunction4IntType : () -> KType {
	override operator fun invoke(): KType = typeOf<Int>()
}
