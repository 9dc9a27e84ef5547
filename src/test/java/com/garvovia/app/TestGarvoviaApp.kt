package com.garvovia.app

import android.content.ComponentName
import android.content.Intent
import androidx.core.content.FileProvider
import androidx.media3.session.MediaSessionService
import androidx.work.Configuration
import coil.Coil
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.garvovia.app.sleep.SleepService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Robolectric starts this in place of GarvoviaApp (its "Test" prefix is how Robolectric finds it):
 * it first does what the system's start-up provider does on a device, WorkManager's initialisation,
 * then the app's own onCreate; and it starts SleepService as the system does when the app binds to it.
 */
class TestGarvoviaApp : GarvoviaApp() {
    override fun onCreate() {
        // Each test gets a new application: drop the previous test's WorkManager first.
        WorkManagerImpl.setDelegate(null)
        WorkManager.initialize(this, Configuration.Builder().build())
        // It also gets its own data folder: FileProvider's roots and Coil's loader, kept in statics,
        // are dropped so they are found again for this one.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        Coil.reset()
        super.onCreate()
        // A media controller binds with the session action; the built service answers with its session's binder.
        val bind = Intent(MediaSessionService.SERVICE_INTERFACE).setClassName(this, SleepService::class.java.name)
        sleepService = Robolectric.buildService(SleepService::class.java, bind).create()
        shadowOf(this).setComponentNameAndServiceForBindService(ComponentName(this, SleepService::class.java), sleepService.get().onBind(bind))
    }

    /** The service started for this test; destroyed with the test's application. */
    lateinit var sleepService: ServiceController<SleepService>

    override fun onTerminate() {
        sleepService.destroy()
        super.onTerminate()
    }
}
