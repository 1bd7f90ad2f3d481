// Stand-in for React Native's ReactHost, which runs the JS app and its native modules. Here only
// the lifecycle that the activity hands on; ExpoReactHostFactory's host does the work.
package com.facebook.react

import android.app.Activity

interface ReactHost {
  fun start()

  fun onHostResume(activity: Activity?)

  fun onHostPause(activity: Activity?)

  fun onHostDestroy(activity: Activity?)

  fun destroy()
}
