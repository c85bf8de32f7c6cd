/*
 * Returns the reflected Kotlin type Int each time it is invoked.
 */
package app.zaldeno.pcmstreamplayer

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AsyncArgType10 : () -> KType {
    override fun invoke(): KType {
        return typeOf<Int>()
    }
}
