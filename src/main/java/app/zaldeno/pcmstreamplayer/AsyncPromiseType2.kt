/*
 * Returns the reflected type of the Expo module Promise each time it is invoked.
 */
package app.zaldeno.pcmstreamplayer

import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AsyncPromiseType2 : () -> KType {
    override fun invoke(): KType {
        return typeOf<Promise>()
    }
}
