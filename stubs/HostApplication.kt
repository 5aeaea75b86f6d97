// Stand-in for what a device gives the app at process start, named in robolectric.properties:
// the AndroidKeyStore provider, and the WorkManager that androidx.startup's content provider would
// initialize (Robolectric starts no provider from the manifest). Robolectric keeps WorkManager's
// statics from one test's Application to the next, where WorkManager.initialize throws "already
// initialized"; work-testing's initializer gives each Application a fresh WorkManager.
package stubs

import android.app.Application
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.security.Security

class HostApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        Security.removeProvider("AndroidKeyStore")
        Security.addProvider(AndroidKeyStoreStandIn())
        // Workers here run on the enqueuing thread through SynchronousExecutor; WorkManager's
        // default executor is a background pool.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            this, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
    }
}
