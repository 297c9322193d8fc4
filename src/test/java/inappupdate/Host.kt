/*
 * Builds PlayInAppUpdateModule against a Robolectric activity and application, keeps each event's
 * status value, and lets a test call functions, pass activity results and destroy the module.
 * Initializers run top to bottom: the install source and appContext are set before definition()
 * runs, init then runs onCreate, and only after that is store read from PlayStore.manager, which
 * is lateinit and so must have been set by then.
 */
package inappupdate

import android.app.Activity
import android.os.Looper
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.OnActivityResultPayload
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import playstore.PlayStore

/** Does the host's part: creates the module in an Android context, calls it, keeps what comes back. */
class Host(installer: String? = "com.android.vending", withActivity: Boolean = true) {
  val events = mutableListOf<Any?>()
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val definition = PlayInAppUpdateModule().run {
    val app = RuntimeEnvironment.getApplication()
    // A null installer leaves the app with no install source, which the tests expect to give no
    // update.
    shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, null, installer)
    // The activity is null when withActivity is false; the event callback ignores the name and
    // keeps only body["status"].
    appContext = AppContext(app, activity.takeIf { withActivity }) { _, body -> events += body["status"] }
    definition()
  }

  init {
    definition.onCreate()
  }

  val store = PlayStore.manager

  /** Calls an async function by name; gives "resolved: value" or "rejected: message". */
  fun call(name: String): String {
    // Stays "unsettled" if the function neither resolves nor rejects before idle returns.
    var result = "unsettled"
    definition.call(name, object : Promise {
      override fun resolve(value: Any?) { result = "resolved: $value" }

      override fun reject(exception: CodedException) { result = "rejected: ${exception.message}" }
    })
    // Runs work queued on the main looper, so a promise settled from a store callback is settled
    // before the result is read.
    idle()
    return result
  }

  fun activityResult(requestCode: Int, resultCode: Int) =
      definition.onActivityResult(activity, OnActivityResultPayload(requestCode, resultCode))

  fun destroy() = definition.onDestroy()

  fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
