// Stand-in for the host side of the Expo modules runtime: it does what the JavaScript bridge does
// for one module. It builds the definition, runs OnCreate, calls functions by name with the
// Kotlin values they declare, records each event the module sends, and runs OnDestroy.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import expo.modules.kotlin.modules.Module
import java.util.concurrent.CopyOnWriteArrayList

class ModuleHost(module: Module, reactContext: Context?, currentActivity: Activity? = null) {
  private val recorded = CopyOnWriteArrayList<Pair<String, Map<String, Any?>?>>()
  private val definition = module.run {
    appContext = AppContext(reactContext, currentActivity)
    eventSink = { name, body -> recorded.add(name to body) }
    definition()
  }

  val events: List<Pair<String, Map<String, Any?>?>> get() = recorded

  init {
    definition.onCreate.forEach { it() }
  }

  fun call(name: String, vararg args: Any?): Any? {
    val function = definition.functions[name]
      ?: throw IllegalArgumentException("No function $name in module ${definition.name}")
    // Only the argument count is checked. The Expo runtime also converts each JavaScript argument
    // to the declared Kotlin type and rejects a mismatch.
    require(args.size == function.argCount) { "$name takes ${function.argCount} arguments, got ${args.size}" }
    return function.body(args)
  }

  fun destroy() {
    definition.onDestroy.forEach { it() }
  }
}
