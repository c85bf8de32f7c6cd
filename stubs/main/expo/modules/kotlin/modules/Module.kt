// Stand-in for expo-modules-core's Module (source only, needs React Native's JS engine): a native
// module bound to an AppContext, whose events go to the host that created it.
package expo.modules.kotlin.modules

import android.os.Bundle
import expo.modules.kotlin.AppContext

abstract class Module {
  internal var boundContext: AppContext? = null
  internal var eventSink: ((String, Map<String, Any?>) -> Unit)? = null

  val appContext: AppContext
    get() = boundContext ?: throw IllegalStateException("module is not bound to an AppContext")

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?> = emptyMap()) {
    eventSink?.invoke(name, body)
  }

  fun sendEvent(name: String, body: Bundle) {
    @Suppress("DEPRECATION")
    sendEvent(name, body.keySet().associateWith { body.get(it) })
  }
}
