// Stand-in for the Play Store under Robolectric: the module's own AppUpdateManagerFactory.create
// call gets the fake manager that Play's library ships, kept in `manager` so that a caller can
// say what the store does. It answers "no update available" until a caller gives it an update.
package playstore

import android.content.Context
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(AppUpdateManagerFactory::class)
class PlayStore {
  companion object {
    lateinit var manager: FakeAppUpdateManager

    @JvmStatic
    @Implementation
    fun create(context: Context): AppUpdateManager = FakeAppUpdateManager(context).also { manager = it }
  }
}
