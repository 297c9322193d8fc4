/*
 * Walks one flexible update from check to install, then a cancelled dialog result and teardown,
 * printing each promise result and the forwarded status events instead of asserting.
 */
package inappupdate

import android.app.Activity
import com.google.android.play.core.install.model.AppUpdateType
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start: an app installed from the Play Store, which offers version 42, runs the module. */
@RunWith(RobolectricTestRunner::class)
class Example {
  @Test
  fun run() {
    val host = Host()
    host.store.setUpdateAvailable(42, AppUpdateType.FLEXIBLE)
    println("checkForUpdate " + host.call("checkForUpdate"))
    println("startFlexibleUpdate " + host.call("startFlexibleUpdate"))
    host.store.userAcceptsUpdate()
    host.store.downloadStarts()
    host.store.downloadCompletes()
    // Drains the main looper so work queued by the store's download steps runs before
    // completeUpdate is called.
    host.idle()
    println("completeUpdate " + host.call("completeUpdate"))
    // The module's request code with a cancelled result is the one case the tests expect to add a
    // canceled event.
    host.activityResult(PlayInAppUpdateModule.UPDATE_REQUEST_CODE, Activity.RESULT_CANCELED)
    // After this, no later store change is forwarded.
    host.destroy()
    println("onStatus events " + host.events)
  }
}
