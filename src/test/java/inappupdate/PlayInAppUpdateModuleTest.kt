/*
 * Drives the module through Host and checks promise results and forwarded status events for a
 * normal flexible update, a missing install source, a missing activity, a running download, dialog
 * results and a failed check.
 */
package inappupdate

import android.app.Activity
import com.google.android.play.core.install.model.AppUpdateType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayInAppUpdateModuleTest {
  private fun hostWithUpdate(installer: String? = "com.android.vending", withActivity: Boolean = true) =
      Host(installer, withActivity).apply { store.setUpdateAvailable(42, AppUpdateType.FLEXIBLE) }

  /**
   * Follows the user's order: flow started, dialog accepted, download started, then finished; the
   * next call's idle runs anything these steps queued.
   */
  private fun hostWithDownloadedUpdate() =
      hostWithUpdate().apply {
        call("startFlexibleUpdate")
        store.userAcceptsUpdate()
        store.downloadStarts()
        store.downloadCompletes()
      }

  @Test
  fun checkForUpdateResolvesTheStoreUpdateInfo() {
    // versionCode 42 is the value given to setUpdateAvailable in hostWithUpdate.
    assertEquals(
        "resolved: {available=true, flexibleAllowed=true, downloaded=false, downloading=false, versionCode=42}",
        hostWithUpdate().call("checkForUpdate"))
  }

  @Test
  fun startFlexibleUpdateLaunchesTheFlow() {
    val host = hostWithUpdate()
    assertEquals("resolved: true", host.call("startFlexibleUpdate"))
    assertTrue(host.store.isConfirmationDialogVisible)
  }

  @Test
  fun completeUpdateInstallsTheDownload() {
    val host = hostWithDownloadedUpdate()
    // "resolved: null" means the function gave no value; the stub's AsyncFunction turns a Unit
    // result into null.
    assertEquals("resolved: null", host.call("completeUpdate"))
    assertTrue(host.store.isInstallSplashScreenVisible)
  }

  @Test
  fun onlyDownloadingAndDownloadedAreForwardedUntilDestroyed() {
    val host = hostWithDownloadedUpdate()
    host.call("completeUpdate")
    // The install finishing sends no event, so only the two download statuses show up.
    host.store.installCompletes()
    host.idle()
    assertEquals(listOf("downloading", "downloaded"), host.events)

    // This host is destroyed after the dialog is accepted but before the download starts, so the
    // list must stay empty: the accepted dialog sends nothing, and destroy stops the download
    // status from being forwarded.
    val destroyed = hostWithUpdate()
    destroyed.call("startFlexibleUpdate")
    destroyed.store.userAcceptsUpdate()
    destroyed.destroy()
    destroyed.store.downloadStarts()
    destroyed.idle()
    assertEquals(emptyList<Any?>(), destroyed.events)
  }

  @Test
  fun onlyACancelledUpdateDialogSendsCanceled() {
    val host = Host()
    // Request code 1 is expected to differ from UPDATE_REQUEST_CODE, so it is ignored even though
    // it is cancelled; RESULT_OK with the module's code is ignored too.
    host.activityResult(1, Activity.RESULT_CANCELED)
    host.activityResult(PlayInAppUpdateModule.UPDATE_REQUEST_CODE, Activity.RESULT_OK)
    host.activityResult(PlayInAppUpdateModule.UPDATE_REQUEST_CODE, Activity.RESULT_CANCELED)
    assertEquals(listOf("canceled"), host.events)
  }

  @Test
  fun anotherInstallSourceGetsNoUpdate() {
    // With no install source, the check resolves all defaults and the start resolves false rather
    // than rejecting.
    val host = hostWithUpdate(installer = null)
    assertEquals(
        "resolved: {available=false, flexibleAllowed=false, downloaded=false, downloading=false, versionCode=0}",
        host.call("checkForUpdate"))
    assertEquals("resolved: false", host.call("startFlexibleUpdate"))
  }

  @Test
  fun startFlexibleUpdateResolvesFalseWithoutActivityOrWhileDownloading() {
    assertEquals("resolved: false", hostWithUpdate(withActivity = false).call("startFlexibleUpdate"))

    val host = hostWithUpdate()
    host.call("startFlexibleUpdate")
    host.store.userAcceptsUpdate()
    host.store.downloadStarts()
    // The flow is already downloading here, so a second start is expected to resolve false.
    assertTrue(host.call("checkForUpdate").contains("downloading=true"))
    assertEquals("resolved: false", host.call("startFlexibleUpdate"))
  }

  @Test
  fun aFailedCheckRejectsBothFunctions() {
    val host = Host()
    // The test expects this error code on the fake to make both functions reject, each with its
    // own message prefix.
    host.store.setInstallErrorCode(-9)
    assertTrue(host.call("checkForUpdate").startsWith("rejected: Update check failed: "))
    assertTrue(host.call("startFlexibleUpdate").startsWith("rejected: Failed to start update: "))
  }
}
