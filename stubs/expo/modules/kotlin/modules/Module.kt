// Stand-in for Expo's Module and its definition builder: a module names itself, declares its
// events and functions (typed arguments converted from what JS sends) and its lifecycle blocks.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>? = null) = appContext.emit(name, body)
}

class ModuleDefinitionData(
  val name: String,
  val functions: Map<String, (List<Any?>) -> Any?>,
  val onCreate: (() -> Unit)?,
  val onDestroy: (() -> Unit)?,
  val onForeground: (() -> Unit)?,
  val onBackground: (() -> Unit)?,
)

@Suppress("FunctionName")
inline fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()

@Suppress("FunctionName")
class ModuleDefinitionBuilder {
  private var name = ""
  val functions = LinkedHashMap<String, (List<Any?>) -> Any?>()
  private var onCreate: (() -> Unit)? = null
  private var onDestroy: (() -> Unit)? = null
  private var onForeground: (() -> Unit)? = null
  private var onBackground: (() -> Unit)? = null

  fun Name(name: String) { this.name = name }

  /** The JS side here takes any event name, so the declared list is not kept. */
  fun Events(vararg names: String) {}

  fun OnCreate(body: () -> Unit) { onCreate = body }

  fun OnDestroy(body: () -> Unit) { onDestroy = body }

  fun OnActivityEntersForeground(body: () -> Unit) { onForeground = body }

  fun OnActivityEntersBackground(body: () -> Unit) { onBackground = body }

  fun Function(name: String, body: () -> Any?) { functions[name] = { _ -> body() } }

  inline fun <reified P0> Function(name: String, crossinline body: (P0) -> Any?) {
    functions[name] = { args -> body(convert(args.getOrNull(0), P0::class.java) as P0) }
  }

  inline fun <reified P0, reified P1> Function(name: String, crossinline body: (P0, P1) -> Any?) {
    functions[name] = { args ->
      body(convert(args.getOrNull(0), P0::class.java) as P0, convert(args.getOrNull(1), P1::class.java) as P1)
    }
  }

  fun build() = ModuleDefinitionData(name, functions, onCreate, onDestroy, onForeground, onBackground)

  /** JS numbers arrive as doubles: they become the Kotlin number type that the function takes. */
  fun convert(value: Any?, type: Class<*>): Any? = when {
    value is Number && (type == Int::class.javaObjectType || type == Int::class.java) -> value.toInt()
    value is Number && (type == Long::class.javaObjectType || type == Long::class.java) -> value.toLong()
    value is Number && (type == Double::class.javaObjectType || type == Double::class.java) -> value.toDouble()
    value == null || type.isInstance(value) -> value
    else -> throw IllegalArgumentException("Argument of type ${value.javaClass.simpleName} cannot be ${type.simpleName}")
  }
}
