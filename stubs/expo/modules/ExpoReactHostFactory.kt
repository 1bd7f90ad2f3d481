// Stand-in for Expo's ReactHost factory and for the JS side of the bridge. The host holds the
// application context, creates the Expo packages' modules when started, runs their lifecycle
// blocks, and lets a caller do what the JS app does: requireNativeModule(name), call a function
// with arguments, and addListener for a module's events.
package expo.modules

import android.app.Activity
import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData

object ExpoReactHostFactory {
  @JvmStatic
  fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>): ReactHost =
    ExpoReactHost(context.applicationContext, packageList)
}

class ExpoReactHost(
  val context: Context,
  private val packageList: List<ReactPackage>,
) : ReactHost {
  private val modules = LinkedHashMap<String, NativeModule>()

  @Synchronized
  override fun start() {
    if (modules.isNotEmpty()) return
    for (module in packageList.filterIsInstance<ExpoModulesPackage>().flatMap { it.createModules() }) {
      val native = NativeModule(module)
      module.appContext = AppContext(context, native::emit)
      native.definition.onCreate?.invoke()
      modules[native.definition.name] = native
    }
  }

  override fun onHostResume(activity: Activity?) =
    modules.values.forEach { it.definition.onForeground?.invoke() }

  override fun onHostPause(activity: Activity?) =
    modules.values.forEach { it.definition.onBackground?.invoke() }

  override fun onHostDestroy(activity: Activity?) {}

  @Synchronized
  override fun destroy() {
    modules.values.forEach { it.definition.onDestroy?.invoke() }
    modules.clear()
  }

  /** What JS `requireNativeModule(name)` does: the module, or an error naming it. */
  fun requireNativeModule(name: String): NativeModule =
    modules[name] ?: throw IllegalStateException("Cannot find native module '$name'")

  class NativeModule(module: Module) {
    val definition: ModuleDefinitionData = module.definition()
    private val listeners = HashMap<String, MutableList<(Map<String, Any?>) -> Unit>>()

    fun call(function: String, vararg args: Any?): Any? {
      val body = definition.functions[function]
        ?: throw IllegalArgumentException("$function is not a function of ${definition.name}")
      return body(args.toList())
    }

    fun addListener(event: String, listener: (Map<String, Any?>) -> Unit) {
      synchronized(listeners) { listeners.getOrPut(event) { ArrayList() }.add(listener) }
    }

    internal fun emit(event: String, body: Map<String, Any?>?) {
      val targets = synchronized(listeners) { listeners[event]?.toList() } ?: return
      targets.forEach { it(body ?: emptyMap()) }
    }
  }
}
