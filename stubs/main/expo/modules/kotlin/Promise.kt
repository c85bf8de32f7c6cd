// Stand-in for expo-modules-core's Promise: how an asynchronous function settles its call.
package expo.modules.kotlin

import expo.modules.kotlin.exception.CodedException

interface Promise {
  fun resolve(value: Any?)

  fun reject(exception: CodedException)
}
