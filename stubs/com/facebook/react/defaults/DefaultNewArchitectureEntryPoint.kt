// Stand-in for React Native's DefaultNewArchitectureEntryPoint: the release level set at start
// and the Fabric switch, on as in the app's build; there is no renderer here.
package com.facebook.react.defaults

import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  @JvmStatic
  var releaseLevel: ReleaseLevel = ReleaseLevel.STABLE

  @JvmStatic
  val fabricEnabled: Boolean = true
}
