/*
 * Builds the app-wide Api, Session and SleepLibrary once in onCreate, then runs the startup tasks.
 * The crash handler goes in first, so a failure later in startup is still written out. The Api is
 * created before the Session and the SleepLibrary because both take it. The same class is Coil's
 * image loader factory, and it reuses api.http, so images can only load after onCreate has set the
 * api.
 */
package com.garvovia.app

import android.app.Application
import android.content.ContentValues
import android.os.Build
import android.provider.MediaStore
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.decode.SvgDecoder
import coil.disk.DiskCache
import com.garvovia.app.data.Api
import com.garvovia.app.data.AppNotifications
import com.garvovia.app.data.AppUpdates
import com.garvovia.app.data.Session
import com.garvovia.app.sleep.SleepLibrary
import com.garvovia.app.sleep.SleepTimer
import com.garvovia.app.ui.components.SvgStyles
import com.garvovia.app.widget.hasAnyWidget
import com.garvovia.app.widget.refreshWidgets
import java.time.OffsetDateTime

/** The one long-lived place the app's shared pieces live — application scope,
 *  so the session and every screen agree. */
open class GarvoviaApp : Application(), ImageLoaderFactory {
  /**
   * These are assigned only in onCreate, and reading one before that throws
   * UninitializedPropertyAccessException.
   */
  lateinit var api: Api
    private set
  lateinit var session: Session
    private set
  lateinit var sleep: SleepLibrary
    private set

  override fun onCreate() {
    super.onCreate()
    // This runs first, so an exception thrown while building the Api or anything after it is still
    // saved.
    keepCrashReports()
    api = Api(this)
    session = Session(this, api)
    sleep = SleepLibrary(this, api)

    // Bundled brand fonts — registered before any artwork is drawn.
    SvgStyles.registerFonts(this)

    // The notification channel the app posts to.
    AppNotifications.channel(this)
    // Start the background check for a newer build.
    AppUpdates.start(this)
    // Re-fetch the widgets' content when any widget is placed.
    if (hasAnyWidget(this)) {
      refreshWidgets(this)
    }
    // A bedtime timer survives a process death.
    SleepTimer.restore(this)
  }

  /** Keep the last crash where it can actually be reached — the app's private storage
   *  is unreadable over USB. On Android 10+ it lands in the public Downloads folder as
   *  a text file; older phones keep the default behaviour. Then the previous handler
   *  still runs, so the normal "the app has stopped" dialog behaves as before. */
  private fun keepCrashReports() {
    val previous = Thread.getDefaultUncaughtExceptionHandler()
    // The old handler is captured before it is replaced, so both run: the file is written first,
    // then the old handler runs.
    Thread.setDefaultUncaughtExceptionHandler { thread, ex ->
      runCatching { saveCrash(ex) }   // a crash handler that itself crashes helps no one
      previous?.uncaughtException(thread, ex)
    }
  }

  private fun saveCrash(ex: Throwable) {
    // MediaStore.Downloads exists only from API 29, so older devices return here without writing
    // anything.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
    val text = buildString {
      append("GarvoVia ${BuildConfig.VERSION_NAME}, Android ${Build.VERSION.RELEASE}, ")
      append("${Build.MANUFACTURER} ${Build.MODEL}\n")
      append("${OffsetDateTime.now()}\n\n")
      append(ex.stackTraceToString())
    }
    val values = ContentValues().apply {
      // The millisecond timestamp gives each crash its own file name, so a new crash does not
      // replace an older file.
      put(MediaStore.Downloads.DISPLAY_NAME, "garvovia-crash-${System.currentTimeMillis()}.txt")
      put(MediaStore.Downloads.MIME_TYPE, "text/plain")
    }
    // If the provider refuses the insert, or the stream below is null, the crash is not saved and
    // the old handler still runs.
    val uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: return
    contentResolver.openOutputStream(uri)?.use { it.write(text.toByteArray()) }
  }

  /**
   * Coil calls this when it first needs a loader, and that relies on api already being set in
   * onCreate.
   */
  override fun newImageLoader(): ImageLoader = ImageLoader.Builder(this)
    .okHttpClient(api.http)   // same HTTP client as the rest of the app
    .components {
      // Decodes SVG images.
      add(SvgDecoder.Factory())
    }
    // Disk cache (300 MB) on top of the network, kept regardless of the server's cache headers.
    .diskCache {
      // 300L * 1024 * 1024 = 314,572,800 bytes, in a subfolder of the app's cache directory that
      // the system may clear.
      DiskCache.Builder().directory(cacheDir.resolve("image_cache")).maxSizeBytes(300L * 1024 * 1024).build()
    }
    .respectCacheHeaders(false)
    .crossfade(true)
    .build()
}
