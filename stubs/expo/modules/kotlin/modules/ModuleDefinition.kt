// Stand-in for the Expo modules runtime's ModuleDefinition builder: Name, Events, OnCreate,
// OnDestroy, and Function / AsyncFunction with typed arguments in the arities the module uses.
// An AsyncFunction runs on the caller's thread and hands back its result or what it throws.
@file:Suppress("FunctionName", "UNCHECKED_CAST")

package expo.modules.kotlin.modules

class ModuleDefinitionData(
  val name: String,
  val events: List<String>,
  val onCreate: List<() -> Unit>,
  val onDestroy: List<() -> Unit>,
  val functions: Map<String, FunctionData>,
)

class FunctionData(val argCount: Int, val body: (Array<out Any?>) -> Any?)

class ModuleDefinitionBuilder {
  private var name = ""
  private val events = mutableListOf<String>()
  private val onCreate = mutableListOf<() -> Unit>()
  private val onDestroy = mutableListOf<() -> Unit>()
  private val functions = linkedMapOf<String, FunctionData>()

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events.addAll(names)
  }

  fun OnCreate(body: () -> Unit) {
    onCreate.add(body)
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy.add(body)
  }

  private fun add(name: String, argCount: Int, body: (Array<out Any?>) -> Any?) {
    functions[name] = FunctionData(argCount, body)
  }

  /**
   * Function and AsyncFunction register the same way here. In the Expo runtime, JavaScript calls a
   * Function synchronously and gets a promise back from an AsyncFunction.
   */
  fun Function(name: String, body: () -> Any?) = add(name, 0) { body() }

  /**
   * These casts are unchecked because of type erasure, so an argument of the wrong type passes
   * here and fails only where the body uses it.
   */
  fun <R, P0> Function(name: String, body: (P0) -> R) = add(name, 1) { body(it[0] as P0) }

  fun <R, P0, P1, P2> Function(name: String, body: (P0, P1, P2) -> R) =
    add(name, 3) { body(it[0] as P0, it[1] as P1, it[2] as P2) }

  fun AsyncFunction(name: String, body: () -> Any?) = add(name, 0) { body() }

  fun <R, P0> AsyncFunction(name: String, body: (P0) -> R) = add(name, 1) { body(it[0] as P0) }

  fun <R, P0, P1> AsyncFunction(name: String, body: (P0, P1) -> R) =
    add(name, 2) { body(it[0] as P0, it[1] as P1) }

  fun <R, P0, P1, P2> AsyncFunction(name: String, body: (P0, P1, P2) -> R) =
    add(name, 3) { body(it[0] as P0, it[1] as P1, it[2] as P2) }

  fun <R, P0, P1, P2, P3> AsyncFunction(name: String, body: (P0, P1, P2, P3) -> R) =
    add(name, 4) { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3) }

  internal fun build() = ModuleDefinitionData(name, events.toList(), onCreate.toList(), onDestroy.toList(), functions.toMap())
}

fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()
