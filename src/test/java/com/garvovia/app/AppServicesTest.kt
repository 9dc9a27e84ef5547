/*
 * Checks two services the application starts: a crash hook that saves an uncaught exception's
 * report as a text file in the Downloads collection and then passes the exception on, and an image
 * loader that fetches raster and SVG images from the test server into the cache folder. The crash
 * test installs its own default handler first, so the hook wraps it. It puts the previous handler
 * back whatever happens. The image test runs each load on a background coroutine and pumps the
 * main looper while it waits.
 */
package com.garvovia.app

import android.content.ContentUris
import android.provider.MediaStore
import androidx.test.ext.junit.runners.AndroidJUnit4
import coil.request.ImageRequest
import coil.request.SuccessResult
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class AppServicesTest {
    private val app = TestApp.app

    @Test
    fun uncaughtExceptionLeavesACrashFileInDownloadsAndThePreviousHandlerStillRuns() {
        // Saved so the finally block can restore the runner's handler; without that, later tests
        // would report crashes into this test's lambda.
        val before = Thread.getDefaultUncaughtExceptionHandler()
        var seen: Throwable? = null
        try {
            // Installed before keepCrashReports runs, so the hook takes this lambda as the
            // previous handler, and a non-null seen shows the hook still calls it.
            Thread.setDefaultUncaughtExceptionHandler { _, e -> seen = e }
            // What onCreate does first, over the handler above.
            GarvoviaApp::class.java.getDeclaredMethod("keepCrashReports").apply { isAccessible = true }.invoke(app)
            val resolver = shadowOf(app.contentResolver)
            val file = ByteArrayOutputStream()
            // The test's first insert gets id 1.
            resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), file)

            // join returns only after the thread has ended, and by then its uncaught handler has
            // run.
            Thread { throw IllegalStateException("сбой луны") }.apply { start(); join() }

            assertEquals("сбой луны", seen?.message)
            // single fails if the hook inserted no row or more than one.
            val values = resolver.insertStatements.single().contentValues
            assertTrue(Regex("garvovia-crash-\\d+\\.txt").matches(values.getAsString(MediaStore.Downloads.DISPLAY_NAME)))
            assertEquals("text/plain", values.getAsString(MediaStore.Downloads.MIME_TYPE))
            val text = file.toString(Charsets.UTF_8)
            assertTrue(text, text.startsWith("GarvoVia 1.0.169, Android ") && "IllegalStateException: сбой луны" in text)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
    }

    @Test
    fun imagesAndSvgsLoadFromTheStandInIntoTheAppsImageCache() {
        TestApp.connect()
        val loader = app.newImageLoader()
        for (path in listOf("/static/x.webp", "/static/sign.svg")) {
            val request = ImageRequest.Builder(app).data(app.api.url(path)).build()
            // The load runs on Dispatchers.IO inside async, so the test thread stays free to pump
            // the main looper in waitUntil while the request runs.
            val result = CoroutineScope(Dispatchers.IO).async { loader.execute(request) }
            TestApp.waitUntil(10_000) { result.isCompleted }
            assertTrue(path, runBlocking { result.await() } is SuccessResult)
            assertTrue(TestApp.server.requests().any { it == "GET $path" })
        }
        // The journal file is left out so that only cached entries are counted; two means one
        // entry per path. The wait is needed because the cache writes may finish after the results
        // arrive.
        TestApp.waitUntil { File(app.cacheDir, "image_cache").walk().count { it.isFile && it.name != "journal" } >= 2 }
    }
}
