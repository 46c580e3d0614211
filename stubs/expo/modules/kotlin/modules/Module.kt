// Stand-in for the Expo Modules host (expo-modules-core): what NativeBleModule calls, and what drives it.
package expo.modules.kotlin.modules

import android.content.Context

class AppContext(var reactContext: Context? = null)

abstract class Module {
    val appContext = AppContext()
    var eventListener: (String, Map<String, Any?>) -> Unit = { _, _ -> }
    abstract fun definition(): ModuleDefinition
    fun sendEvent(name: String, body: Map<String, Any?>) = eventListener(name, body)
}

class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
    var name = ""
    val events = mutableListOf<String>()
    val functions = mutableMapOf<String, (Any?) -> Any?>()
    fun Name(name: String) { this.name = name }
    fun Events(vararg names: String) { events += names }
    fun AsyncFunction(name: String, body: () -> Unit) { functions[name] = { body() } }
    fun <P0> AsyncFunction(name: String, body: (P0) -> Any?) { functions[name] = { body(it as P0) } }
    /**
     * Runs the body at once and throws to the caller, unlike Expo, where an AsyncFunction settles
     * a JavaScript promise.
     */
    fun call(function: String, argument: Any? = null) = functions.getValue(function)(argument)
    init { block() }
}
