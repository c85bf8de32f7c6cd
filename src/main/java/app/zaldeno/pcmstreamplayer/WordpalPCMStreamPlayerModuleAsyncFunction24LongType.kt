/*
 * Returns the KType of Long each time this object is invoked.
 */
package app.zaldeno.pcmstreamplayer

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object WordpalPCMStreamPlayerModuleAsyncFunction24LongType : () -> KType {
	override operator fun invoke(): KType = typeOf<Long>()
}
