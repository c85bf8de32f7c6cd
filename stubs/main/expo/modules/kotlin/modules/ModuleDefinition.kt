// Stand-in for expo-modules-core's module definition DSL, with just the parts this app uses:
// Name, Events, OnCreate, OnDestroy, and Function and AsyncFunction for lambdas of 0 to 5
// parameters, where a last Promise parameter receives the call's promise. The host settles both
// kinds alike: a call's value, or its promise, comes back to the caller.
@file:Suppress("FunctionName", "UNCHECKED_CAST")

package expo.modules.kotlin.modules

import expo.modules.kotlin.Promise
import kotlin.reflect.KClass

/** One exported function: its parameter classes and a body that takes the converted arguments. */
class FunctionDefinition(
  val parameterTypes: List<KClass<*>>,
  val body: (Array<Any?>) -> Any?,
) {
  val takesPromise: Boolean get() = parameterTypes.lastOrNull() == Promise::class
}

class ModuleDefinitionData(
  val name: String,
  val events: List<String>,
  val onCreate: (() -> Unit)?,
  val onDestroy: (() -> Unit)?,
  val functions: Map<String, FunctionDefinition>,
)

class ModuleDefinitionBuilder {
  private var name: String? = null
  private val events = mutableListOf<String>()
  private var onCreate: (() -> Unit)? = null
  private var onDestroy: (() -> Unit)? = null
  private val functions = mutableMapOf<String, FunctionDefinition>()

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events += names
  }

  fun OnCreate(body: () -> Unit) {
    onCreate = body
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  @PublishedApi
  internal fun register(name: String, types: List<KClass<*>>, body: (Array<Any?>) -> Any?) {
    functions[name] = FunctionDefinition(types, body)
  }

  // The host settles a Function's call as it does an AsyncFunction's, so each Function form hands
  // its body on to the AsyncFunction form of the same arity.
  inline fun Function(name: String, crossinline body: () -> Any?) = AsyncFunction(name) { body() }

  inline fun <reified R, reified P0> Function(name: String, crossinline body: (P0) -> R) =
    AsyncFunction(name) { p0: P0 -> body(p0) }

  inline fun <reified R, reified P0, reified P1> Function(name: String, crossinline body: (P0, P1) -> R) =
    AsyncFunction(name) { p0: P0, p1: P1 -> body(p0, p1) }

  inline fun <reified R, reified P0, reified P1, reified P2> Function(
    name: String,
    crossinline body: (P0, P1, P2) -> R,
  ) = AsyncFunction(name) { p0: P0, p1: P1, p2: P2 -> body(p0, p1, p2) }

  // Not generic, so that a lambda without parameters picks this form over the one-parameter form.
  inline fun AsyncFunction(name: String, crossinline body: () -> Any?) =
    register(name, emptyList()) { body() }

  inline fun <reified R, reified P0> AsyncFunction(name: String, crossinline body: (P0) -> R) =
    register(name, listOf(P0::class)) { a -> body(a[0] as P0) }

  inline fun <reified R, reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
    register(name, listOf(P0::class, P1::class)) { a -> body(a[0] as P0, a[1] as P1) }

  inline fun <reified R, reified P0, reified P1, reified P2> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2) -> R,
  ) = register(name, listOf(P0::class, P1::class, P2::class)) { a -> body(a[0] as P0, a[1] as P1, a[2] as P2) }

  inline fun <reified R, reified P0, reified P1, reified P2, reified P3> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3) -> R,
  ) = register(name, listOf(P0::class, P1::class, P2::class, P3::class)) { a ->
    body(a[0] as P0, a[1] as P1, a[2] as P2, a[3] as P3)
  }

  inline fun <reified R, reified P0, reified P1, reified P2, reified P3, reified P4> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3, P4) -> R,
  ) = register(name, listOf(P0::class, P1::class, P2::class, P3::class, P4::class)) { a ->
    body(a[0] as P0, a[1] as P1, a[2] as P2, a[3] as P3, a[4] as P4)
  }

  fun build() = ModuleDefinitionData(
    name ?: throw IllegalStateException("module has no Name"),
    events.toList(),
    onCreate,
    onDestroy,
    functions.toMap(),
  )
}

@Suppress("UnusedReceiverParameter")
inline fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()
