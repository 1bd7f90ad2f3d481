// Stand-in for Expo's autolinked package: its modules are those that ExpoModulesPackageList lists.
package expo.modules

import com.facebook.react.ReactPackage
import expo.modules.kotlin.modules.Module

class ExpoModulesPackage : ReactPackage {
  fun createModules(): List<Module> =
    ExpoModulesPackageList().getModulesList().map { it.getDeclaredConstructor().newInstance() }
}
