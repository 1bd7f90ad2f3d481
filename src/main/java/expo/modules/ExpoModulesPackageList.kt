package expo.modules

import expo.modules.carouploadserver.CaroUploadServerModule
import expo.modules.kotlin.modules.Module

/**
 * The app's Expo modules, as Expo's autolinking lists them for the host.
 */
class ExpoModulesPackageList {
  fun getModulesList(): List<Class<out Module>> = listOf(CaroUploadServerModule::class.java)
}
