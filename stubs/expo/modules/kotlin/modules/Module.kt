// Stand-in for the Expo module runtime (not served in a form that runs on this JVM): a native
// module, its app context, the ModuleDefinition DSL, and the host that calls a module's functions
// by name as the JavaScript side would.
package expo.modules.kotlin.modules

import android.content.Context
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors

/** What the runtime hands a module: the React context and where its events go. */
class AppContext(
  val reactContext: Context?,
  val onEvent: (name: String, body: Map<String, Any?>) -> Unit = { _, _ -> },
)

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>) = appContext.onEvent(name, body)
}

class ModuleFunction(val async: Boolean, val arity: Int, val body: (List<Any?>) -> Any?)

class ModuleDefinitionData(
  val name: String,
  val constants: Map<String, Any?>,
  val onCreate: (() -> Unit)?,
  val functions: Map<String, ModuleFunction>,
)

@Suppress("FunctionName")
class ModuleDefinitionBuilder {
  private var name = ""
  private val constants = linkedMapOf<String, Any?>()
  private var onCreate: (() -> Unit)? = null
  val functions = linkedMapOf<String, ModuleFunction>()

  fun Name(name: String) {
    this.name = name
  }

  /** Nothing here checks event names, so the declared ones are not kept. */
  fun Events(vararg names: String) {}

  fun Constants(vararg pairs: Pair<String, Any?>) {
    constants += pairs
  }

  fun OnCreate(body: () -> Unit) {
    onCreate = body
  }

  /** This host never destroys a module, so the body is not kept. */
  fun OnDestroy(body: () -> Unit) {}

  fun Function(name: String, body: () -> Any?) {
    functions[name] = ModuleFunction(false, 0) { body() }
  }

  inline fun <reified P0> Function(name: String, crossinline body: (P0) -> Any?) {
    functions[name] = ModuleFunction(false, 1) { body(it[0] as P0) }
  }

  fun AsyncFunction(name: String, body: () -> Any?) {
    functions[name] = ModuleFunction(true, 0) { body() }
  }

  inline fun <reified P0> AsyncFunction(name: String, crossinline body: (P0) -> Any?) {
    functions[name] = ModuleFunction(true, 1) { body(it[0] as P0) }
  }

  inline fun <reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1) -> Any?) {
    functions[name] = ModuleFunction(true, 2) { body(it[0] as P0, it[1] as P1) }
  }

  fun build() = ModuleDefinitionData(name, constants.toMap(), onCreate, functions.toMap())
}

@Suppress("FunctionName")
fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()

/**
 * The runtime's side: gives the module its context, runs OnCreate, and calls functions by name.
 * A Function runs on the caller's thread; an AsyncFunction runs on a background thread, as Expo
 * runs it off the JavaScript thread. Either way the result, or the error, comes as a future.
 */
class ModuleHost(val module: Module, context: AppContext) {
  val definition: ModuleDefinitionData

  private val background = Executors.newCachedThreadPool { Thread(it, "expo-async").apply { isDaemon = true } }

  init {
    module.appContext = context
    definition = module.definition()
  }

  fun create() {
    definition.onCreate?.invoke()
  }

  fun call(name: String, args: List<Any?> = emptyList()): CompletableFuture<Any?> {
    val function = definition.functions[name]
      ?: return CompletableFuture.failedFuture(IllegalArgumentException("no function $name in ${definition.name}"))
    if (args.size != function.arity) {
      return CompletableFuture.failedFuture(IllegalArgumentException("$name takes ${function.arity} arguments, got ${args.size}"))
    }
    if (function.async) return CompletableFuture.supplyAsync({ function.body(args) }, background)
    return try {
      CompletableFuture.completedFuture(function.body(args))
    } catch (error: Exception) {
      CompletableFuture.failedFuture(error)
    }
  }
}
