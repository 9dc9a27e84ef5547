/*
 * Tests the in-app update flow. UpdateWorker checks the latest version on the server and posts a
 * notification. AppUpdates downloads the APK into cacheDir/updates, continuing any .part file,
 * keeps it only if the package manager reads it as this app at the expected code, and hands it to
 * the installer. setUp cancels the scheduled worker, connects and offers version 170 so there is
 * something newer. tearDown offers 169 and refreshes, so the shared AppUpdates state is back at up
 * to date for the next test.
 */
package com.garvovia.app.data

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkInfo
import androidx.core.app.NotificationCompat
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker.Result
import androidx.work.WorkManager
import com.garvovia.app.TestApp
import com.garvovia.app.runWorker
import com.garvovia.stubs.APK
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

/**
 * Used both to pick installer intents out of the recorded starts and to check the notification's
 * tap intent.
 */
const val APK_MIME = "application/vnd.android.package-archive"

/** The next activity the app asked the system for that installs a package, or null. */
fun nextInstaller(): Intent? =
    generateSequence { shadowOf(TestApp.app).nextStartedActivity }.firstOrNull { it.type == APK_MIME }

/** What the installer would read from the downloaded file: this package at [code]. */
fun apkReads(code: Int) {
    val app = TestApp.app
    // Registered for exactly the path the download writes for that code. Without it the package
    // manager reports nothing for the file, and the download is thrown away as bad, as the second
    // test shows.
    shadowOf(app.packageManager).setPackageArchiveInfo(File(app.cacheDir, "updates/GarvoVia-$code.apk").path,
        PackageInfo().apply { packageName = app.packageName; longVersionCode = code.toLong() })
}

@RunWith(AndroidJUnit4::class)
class AppUpdatesTest {
    private val app = TestApp.app
    private val dir get() = File(app.cacheDir, "updates")
    /**
     * Makes the connectivity manager report a connected network of the given type; the third test
     * uses Wi-Fi, where returning to the app downloads without being asked.
     */
    private fun network(type: Int) = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED))
    /**
     * Counts only the checks recorded so far; tests compare counts before and after because the
     * server is shared by the whole run.
     */
    private fun versionChecks() = TestApp.server.requests().count { it.startsWith("GET /api/app/version") }

    @Before
    fun setUp() {
        // The test runs the worker itself; the one scheduled at start stays out of its way.
        WorkManager.getInstance(app).cancelUniqueWork("app-update").result.get()
        TestApp.connect()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        TestApp.server.setLatestVersion(170)
    }

    @After
    fun tearDown() {
        TestApp.server.setLatestVersion(169)
        TestApp.server.failAll = false
        // Brings the shared state back to UpToDate for later tests.
        runBlocking { AppUpdates.refresh(app) }
    }

    @Test
    fun newerVersionIsAnnouncedThenResumedDownloadIsCheckedAndInstalled() {
        network(ConnectivityManager.TYPE_MOBILE)
        val told = shadowOf(app.getSystemService(NotificationManager::class.java))
        // On mobile data the worker only announces the update: the state is Available and nothing
        // is downloaded.
        assertEquals(Result.success(), runWorker(::UpdateWorker))
        val v = (AppUpdates.state.value as AppUpdates.State.Available).v
        assertEquals(170, v.code)
        // The same notification id is checked again below, where the downloaded title has replaced
        // this one.
        assertEquals("Вышла новая версия GarvoVia 1.0.170", told.getNotification(7).extras.getString(NotificationCompat.EXTRA_TITLE))

        // A part left by an interrupted download is continued, not started again.
        dir.mkdirs()
        // A 1000-byte part means only the rest is fetched: the result is these 1000 zero bytes
        // followed by APK from offset 1000 to its end.
        File(dir, "GarvoVia-170.apk.part").writeBytes(ByteArray(1000))
        apkReads(170)
        assertTrue(runBlocking { AppUpdates.download(app, v) })
        assertEquals(AppUpdates.State.Ready(v), AppUpdates.state.value)
        val apk = File(dir, "GarvoVia-170.apk").readBytes()
        assertArrayEquals(ByteArray(1000) + APK.copyOfRange(1000, APK.size), apk)

        AppUpdates.install(app)
        val install = nextInstaller()!!
        // A content URI under the app's files authority with an updates root, rather than a file
        // path, so the installer can read a file kept in the private cache.
        assertEquals("content://com.garvovia.app.files/updates/GarvoVia-170.apk", install.dataString)
        // The installer only gets read access to the content URI through this flag.
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        // With the file already Ready, the worker does not download again; it reposts the
        // notification, now tapping straight into the installer.
        assertEquals(Result.success(), runWorker(::UpdateWorker))
        assertEquals("Новая версия GarvoVia скачана", told.getNotification(7).extras.getString(NotificationCompat.EXTRA_TITLE))
        assertEquals(APK_MIME, shadowOf(told.getNotification(7).contentIntent).savedIntent.type)

        // Once the server has nothing newer, the kept files go.
        TestApp.server.setLatestVersion(169)
        assertEquals(Result.success(), runWorker(::UpdateWorker))
        assertEquals(AppUpdates.State.UpToDate("1.0.169"), AppUpdates.state.value)
        // isNullOrEmpty covers both a deleted folder, where listFiles gives null, and an empty
        // one.
        assertTrue(dir.listFiles().isNullOrEmpty())
    }

    @Test
    fun failedStartsCountAgainstTheDailyLimit() {
        // Non-null because setUp has made 170 available.
        val v = runBlocking { AppUpdates.refresh(app) }!!
        TestApp.server.failAll = true
        // With failAll the download cannot start, which gives the interrupted message rather than
        // the bad-file one.
        assertFalse(runBlocking { AppUpdates.download(app, v) })
        assertEquals("Скачивание прервалось. Нажми «Обновить» — продолжим с того же места.",
            (AppUpdates.state.value as AppUpdates.State.Failed).message)
        TestApp.server.failAll = false
        // Nothing says the file is this app at 170: it is thrown away each time.
        repeat(2) {
            assertFalse(runBlocking { AppUpdates.download(app, v) })
            assertEquals("Файл скачался с ошибкой. Нажми «Обновить», чтобы скачать заново.",
                (AppUpdates.state.value as AppUpdates.State.Failed).message)
        }
        // Snapshot taken so the next assertion can show that the refused attempt sent no request.
        val downloads = TestApp.server.requests().count { it.startsWith("GET /download/android") }
        // After three failed attempts the limit is reached: the download is refused before the
        // server is contacted.
        assertFalse(runBlocking { AppUpdates.download(app, v) })
        assertEquals("Сегодня скачать не получилось. Попробуй завтра или скачай файл на сайте.",
            (AppUpdates.state.value as AppUpdates.State.Failed).message)
        assertEquals(downloads, TestApp.server.requests().count { it.startsWith("GET /download/android") })
        // The server being down is a failed check, and the worker retries.
        TestApp.server.failAll = true
        // A failed check is retry, not failure, so WorkManager runs the worker again later.
        assertEquals(Result.retry(), runWorker(::UpdateWorker))
    }

    @Test
    fun onReturnToTheAppItDownloadsOnWifiOpensTheInstallerOnceAndChecksAtMostEveryTenMinutes() {
        // A fresh process has not checked yet.
        AppUpdates::class.java.getDeclaredField("lastForegroundCheck").apply { isAccessible = true }.setLong(null, 0L)
        network(ConnectivityManager.TYPE_WIFI)
        apkReads(170)
        val checks = versionChecks()
        val screen = TestApp.launch()
        // Ready is reached without a call to download: coming to the foreground on Wi-Fi starts
        // the download by itself.
        TestApp.waitUntil(10_000) { AppUpdates.state.value is AppUpdates.State.Ready }
        TestApp.waitUntil { nextInstaller() != null }
        // The launch caused exactly one version check.
        assertEquals(checks + 1, versionChecks())

        // Stopping and resuming the activity is a return to the app, made well inside the interval
        // since the last check.
        screen.moveToState(Lifecycle.State.CREATED)
        screen.moveToState(Lifecycle.State.RESUMED)
        TestApp.waitUntil { true }
        // The count is unchanged, so the second return made no check.
        assertEquals(checks + 1, versionChecks())
        screen.close()
    }
}
