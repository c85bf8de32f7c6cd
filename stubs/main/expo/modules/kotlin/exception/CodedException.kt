// Stand-in for expo-modules-core's CodedException: an error with the code JavaScript sees.
package expo.modules.kotlin.exception

open class CodedException(
  val code: String,
  message: String?,
  cause: Throwable?,
) : Exception(message, cause)
