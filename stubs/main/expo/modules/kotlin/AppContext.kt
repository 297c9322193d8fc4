// Stand-in for Expo's module runtime (the host that loads the module): a promise, and the app
// context that the host hands the module, with the host's receiver of the module's events.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import expo.modules.kotlin.exception.CodedException

interface Promise {
  fun resolve(value: Any?)

  fun reject(exception: CodedException)
}

/**
 * Unlike Expo, events reach this callback, not JavaScript.
 */
class AppContext(
    val reactContext: Context?,
    val currentActivity: Activity?,
    val onEvent: (String, Map<String, Any?>) -> Unit
)
