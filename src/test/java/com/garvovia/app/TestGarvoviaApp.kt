package com.garvovia.app

import androidx.core.content.FileProvider
import androidx.work.Configuration
import coil.Coil
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl

/**
 * Robolectric starts this in place of GarvoviaApp (its "Test" prefix is how Robolectric finds it):
 * it first does what the system's start-up provider does on a device, WorkManager's initialisation,
 * then the app's own onCreate.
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
    }
}
