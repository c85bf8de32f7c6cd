// Stand-in for the host side of expo-modules-core (source only, needs React Native's JS engine),
// kept small: it binds a module to an AppContext, runs its OnCreate and OnDestroy, calls its
// functions by name with the JavaScript caller's arguments, and receives the events it sends.
package expo.modules.kotlin

import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.FunctionDefinition
import expo.modules.kotlin.modules.Module
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

class ModuleHost<T : Module>(
  val module: T,
  appContext: AppContext,
  onEvent: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
  private val definition = module.run {
    boundContext = appContext
    eventSink = onEvent
    definition()
  }

  val name: String get() = definition.name

  fun create() {
    definition.onCreate?.invoke()
  }

  fun destroy() {
    definition.onDestroy?.invoke()
  }

  /** Starts a call as JavaScript would; the future settles with the value or a CodedException. */
  fun callAsync(functionName: String, vararg args: Any?): CompletableFuture<Any?> {
    val function = definition.functions[functionName]
      ?: throw IllegalArgumentException("$name has no function $functionName")
    val settled = CompletableFuture<Any?>()
    val promise = object : Promise {
      override fun resolve(value: Any?) {
        settled.complete(value)
      }

      override fun reject(exception: CodedException) {
        settled.completeExceptionally(exception)
      }
    }
    try {
      val result = function.body(convert(functionName, function, args.toList(), promise))
      if (!function.takesPromise) promise.resolve(result)
    } catch (error: CodedException) {
      promise.reject(error)
    } catch (error: Throwable) {
      promise.reject(CodedException("ERR_FUNCTION_CALL", error.message ?: "$functionName failed", error))
    }
    return settled
  }

  /** Calls a function and waits for its value; a rejection is thrown as its CodedException. */
  fun call(functionName: String, vararg args: Any?, timeoutMs: Long = 10_000L): Any? =
    try {
      callAsync(functionName, *args).get(timeoutMs, TimeUnit.MILLISECONDS)
    } catch (error: ExecutionException) {
      throw error.cause ?: error
    }

  private fun convert(functionName: String, function: FunctionDefinition, args: List<Any?>, promise: Promise): Array<Any?> {
    val types = function.parameterTypes
    val jsArity = if (function.takesPromise) types.size - 1 else types.size
    require(args.size == jsArity) { "$functionName takes $jsArity arguments, got ${args.size}" }
    return Array(types.size) { index ->
      if (index == jsArity) {
        promise
      } else {
        // JavaScript numbers arrive as doubles; the module's parameter type decides their form.
        val value = args[index]
        when {
          value !is Number -> value
          types[index] == Int::class -> value.toInt()
          types[index] == Long::class -> value.toLong()
          types[index] == Double::class -> value.toDouble()
          types[index] == Float::class -> value.toFloat()
          else -> value
        }
      }
    }
  }
}
