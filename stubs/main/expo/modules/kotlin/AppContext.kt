// Stand-in for expo-modules-core's AppContext (source only, needs React Native's JS engine): the
// application's context and the current activity, as the host hands them to its modules.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

class AppContext(
  val reactContext: Context?,
  val currentActivity: Activity? = null,
)
