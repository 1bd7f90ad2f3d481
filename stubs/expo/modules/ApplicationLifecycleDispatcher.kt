// Stand-in for Expo's ApplicationLifecycleDispatcher, which hands the application's creation and
// configuration changes to the packages' lifecycle listeners. No package here has one.
package expo.modules

import android.app.Application
import android.content.res.Configuration

object ApplicationLifecycleDispatcher {
  @JvmStatic
  fun onApplicationCreate(application: Application) {}

  @JvmStatic
  fun onConfigurationChanged(application: Application, newConfig: Configuration) {}
}
