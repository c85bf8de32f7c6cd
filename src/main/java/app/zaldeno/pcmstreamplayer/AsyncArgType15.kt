/*
 * Returns the reflected Kotlin type ByteArray each time it is invoked.
 */
package app.zaldeno.pcmstreamplayer

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AsyncArgType15 : () -> KType {
    override fun invoke(): KType {
        return typeOf<ByteArray>()
    }
}
