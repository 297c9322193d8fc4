// Stand-in for Expo's module runtime: a module, its definition block and what the block declares,
// kept so that the host can run OnCreate and OnDestroy, call functions and pass activity results.
package expo.modules.kotlin.modules

import android.app.Activity
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>) = appContext.onEvent(name, body)
}

class OnActivityResultPayload(val requestCode: Int, val resultCode: Int)

class ModuleDefinitionData {
  var name = ""
  val events = mutableListOf<String>()
  var onCreate: () -> Unit = {}
  var onDestroy: () -> Unit = {}
  var onActivityResult: (Activity, OnActivityResultPayload) -> Unit = { _, _ -> }
  val functions = mutableMapOf<String, (Promise) -> Unit>()

  /**
   * Runs the function at once on the calling thread, unlike Expo, which runs async functions on
   * its own queue off the caller's thread.
   */
  fun call(name: String, promise: Promise) =
      try {
        functions.getValue(name)(promise)
      } catch (e: Exception) {
        promise.reject(e as? CodedException ?: CodedException(e.message, e))
      }
}

class ModuleDefinitionBuilder(private val data: ModuleDefinitionData) {
  fun Name(name: String) {
    data.name = name
  }

  fun Events(vararg names: String) {
    data.events += names
  }

  fun OnCreate(body: () -> Unit) {
    data.onCreate = body
  }

  fun OnDestroy(body: () -> Unit) {
    data.onDestroy = body
  }

  fun <P : Promise> AsyncFunction(name: String, body: (P) -> Unit) {
    @Suppress("UNCHECKED_CAST")
    data.functions[name] = body as (Promise) -> Unit
  }

  fun AsyncFunction(name: String, body: () -> Any?) {
    data.functions[name] = { promise -> promise.resolve(body().takeIf { it != Unit }) }
  }

  fun OnActivityResult(body: (Activity, OnActivityResultPayload) -> Unit) {
    data.onActivityResult = body
  }
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) =
    ModuleDefinitionData().also { ModuleDefinitionBuilder(it).block() }
