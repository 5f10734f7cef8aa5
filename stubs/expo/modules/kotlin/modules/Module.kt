// Stand-in for the Expo modules runtime's Module base class: appContext, definition() and
// sendEvent, which ModuleHost wires to the caller the way the JavaScript bridge would.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext
    internal set

  internal var eventSink: ((String, Map<String, Any?>?) -> Unit)? = null

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>? = null) {
    eventSink?.invoke(name, body)
  }
}
