// Stand-in for React Native's entry point, which loads its native libraries (built for Android
// ABIs). They cannot load on this JVM, so there is nothing to load.
package com.facebook.react

import android.content.Context

object ReactNativeApplicationEntryPoint {
  @JvmStatic
  fun loadReactNative(context: Context) {}
}
