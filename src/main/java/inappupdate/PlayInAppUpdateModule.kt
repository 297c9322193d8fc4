/*
 * Bridges Google Play flexible in-app updates to an Expo module named PlayInAppUpdate. Both the
 * AppUpdateManager and the installer check are created lazily on first use, and both need
 * appContext.reactContext. checkForUpdate and startFlexibleUpdate each fetch appUpdateInfo and
 * pass it to a callback class that settles the promise, with a matching failure listener for
 * rejections. Progress reaches JavaScript as onStatus events from two sources: the install-state
 * listener, registered in OnCreate and removed in OnDestroy, and OnActivityResult when the update
 * flow is canceled.
 */
package inappupdate

import android.app.Activity
import android.content.Context
import android.os.Build

import com.google.android.gms.tasks.OnFailureListener
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.modules.ModuleDefinitionData

class PlayInAppUpdateModule : Module() {
  /**
   * Deferred so the reactContext is read only on first use; if requireNotNull throws there,
   * Kotlin's lazy caches nothing and the next access tries again.
   */
  private val updateManagerLazy = lazy { createUpdateManager() }
  /**
   * Computed once per module instance, so a change of installer during the module's lifetime is
   * not seen.
   */
  private val playStoreInstalledLazy = lazy { computeInstalledFromPlayStore() }
  /**
   * Only DOWNLOADING and DOWNLOADED become events; any other status, such as PENDING or
   * INSTALLING, returns from the lambda without sending anything.
   */
  private val installStateListener =
      InstallStateUpdatedListener { state ->
        val status =
            when (state.installStatus()) {
              InstallStatus.DOWNLOADING -> "downloading"
              InstallStatus.DOWNLOADED -> "downloaded"
              else -> return@InstallStateUpdatedListener
            }
        sendEvent("onStatus", mapOf("status" to status))
      }

  override fun definition(): ModuleDefinitionData = ModuleDefinition {
    Name("PlayInAppUpdate")
    Events("onStatus")

    // runCatching keeps module creation from failing when the manager cannot be built, but then
    // the listener stays unregistered and no progress events arrive.
    OnCreate { runCatching { requireUpdateManager().registerListener(installStateListener) } }

    // Also wrapped, because the lazy manager may still be uncreated here and building it can
    // throw.
    OnDestroy { runCatching { requireUpdateManager().unregisterListener(installStateListener) } }

    AsyncFunction("checkForUpdate") { promise: Promise ->
      if (!isInstalledFromPlayStore()) {
        // Uses the same keys as CheckUpdateCallback, so JavaScript gets one result shape whether
        // or not the app came from the Play Store.
        promise.resolve(
            mapOf(
                "available" to false,
                "flexibleAllowed" to false,
                "downloaded" to false,
                "downloading" to false,
                "versionCode" to 0))
        return@AsyncFunction
      }

      requireUpdateManager()
          .appUpdateInfo
          .addOnSuccessListener(
              CheckUpdateCallback(promise))
          .addOnFailureListener(CheckUpdateFailureListener(promise))
    }

    AsyncFunction("startFlexibleUpdate") { promise: Promise ->
      val activity = appContext.currentActivity
      // With no foreground activity to host the Play dialog, or on a non-Play install, this
      // resolves false instead of rejecting.
      if (activity == null || !isInstalledFromPlayStore()) {
        promise.resolve(false)
        return@AsyncFunction
      }

      requireUpdateManager()
          .appUpdateInfo
          .addOnSuccessListener(
              StartUpdateCallback(promise, this@PlayInAppUpdateModule, activity))
          .addOnFailureListener(StartUpdateFailureListener(promise))
    }

    AsyncFunction("completeUpdate") {
      requireUpdateManager().completeUpdate()
      Unit
    }

    // Only a cancel for this module's request code is reported; after an accepted flow, progress
    // comes from installStateListener.
    OnActivityResult { _, payload ->
      if (payload.requestCode == UPDATE_REQUEST_CODE &&
          payload.resultCode == Activity.RESULT_CANCELED) {
        sendEvent("onStatus", mapOf("status" to "canceled"))
      }
    }
  }

  internal fun requireUpdateManager(): AppUpdateManager = getUpdateManager()

  private fun createUpdateManager(): AppUpdateManager {
    val context: Context = requireNotNull(appContext.reactContext)
    return AppUpdateManagerFactory.create(context.applicationContext)
  }

  private fun getUpdateManager(): AppUpdateManager = updateManagerLazy.value

  private fun computeInstalledFromPlayStore(): Boolean {
    val context = requireNotNull(appContext.reactContext)
    return context.applicationContext.let { ctx ->
      val installerPackageName =
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // From API 30 on, the installer comes from getInstallSourceInfo; older versions use
            // the deprecated call below.
            ctx.packageManager.getInstallSourceInfo(ctx.packageName).installingPackageName
          } else {
            @Suppress("DEPRECATION") ctx.packageManager.getInstallerPackageName(ctx.packageName)
          }
      // A null installer, as with sideloaded or adb installs, compares unequal and gives false.
      installerPackageName == "com.android.vending"
    }
  }

  private fun isInstalledFromPlayStore(): Boolean = playStoreInstalledLazy.value

  companion object {
    // Request code used for the update flow and matched in OnActivityResult
    internal const val UPDATE_REQUEST_CODE = 8421
  }
}

private class CheckUpdateCallback(
    private val promise: Promise
) : (AppUpdateInfo) -> Unit {
  override fun invoke(info: AppUpdateInfo) {
    // UNKNOWN availability rejects the promise rather than resolving with available false.
    if (info.updateAvailability() == UpdateAvailability.UNKNOWN) {
      promise.reject(
          CodedException(
              "Update check failed: availability unknown",
              null))
      return
    }

    promise.resolve(
        mapOf(
            "available" to (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE),
            "flexibleAllowed" to info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE),
            "downloaded" to (info.installStatus() == InstallStatus.DOWNLOADED),
            "downloading" to
                (info.installStatus() in listOf(InstallStatus.PENDING, InstallStatus.DOWNLOADING)),
            "versionCode" to info.availableVersionCode()))
  }
}

private class CheckUpdateFailureListener(
    private val promise: Promise
) : OnFailureListener {
  override fun onFailure(error: Exception) {
    promise.reject(
        CodedException(
            "Update check failed: ${error.message}",
            error))
  }
}

private class StartUpdateCallback(
    private val promise: Promise,
    private val module: PlayInAppUpdateModule,
    private val activity: Activity
) : (AppUpdateInfo) -> Unit {
  override fun invoke(info: AppUpdateInfo) {
    // An update that is already pending, downloading, downloaded or installing is not started again
    val alreadyStartedStatuses =
        listOf(
            InstallStatus.PENDING,
            InstallStatus.DOWNLOADING,
            InstallStatus.DOWNLOADED,
            InstallStatus.INSTALLING)
    // All three conditions must hold. For example, if an update is available and flexible updates
    // are allowed but the status is DOWNLOADED, the promise resolves false.
    if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
        info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE) &&
        info.installStatus() !in alreadyStartedStatuses) {
      // startUpdateFlowForResult can throw synchronously, so the throw is turned into a rejection.
      // Resolving true only means the flow was launched; a later cancel arrives as an onStatus
      // event with status canceled.
      try {
        module.requireUpdateManager()
            .startUpdateFlowForResult(
                info,
                activity,
                AppUpdateOptions.newBuilder(AppUpdateType.FLEXIBLE).build(),
                PlayInAppUpdateModule.UPDATE_REQUEST_CODE)
        promise.resolve(true)
      } catch (e: Exception) {
        promise.reject(
            CodedException(
                "Failed to start update: ${e.message}",
                e))
      }
    } else {
      promise.resolve(false)
    }
  }
}

private class StartUpdateFailureListener(
    private val promise: Promise
) : OnFailureListener {
  override fun onFailure(error: Exception) {
    promise.reject(
        CodedException(
            "Failed to start update: ${error.message}",
            error))
  }
}
