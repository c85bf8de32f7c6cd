// Stand-in for React Native's DefaultNewArchitectureEntryPoint: the new architecture is off, as
// there is no React Native renderer here.
package com.facebook.react.defaults

object DefaultNewArchitectureEntryPoint {
  @JvmStatic
  val fabricEnabled: Boolean = false
}
