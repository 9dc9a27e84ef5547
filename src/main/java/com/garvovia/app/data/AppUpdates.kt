/*
 * Checks the server for a newer app build, downloads its APK into the cache with resumable ranged
 * requests, checks the file against this package's name and version code, and hands it to the
 * system installer. Every step is published through one state flow: refresh sets Checking,
 * UpToDate, Available or Ready; download moves through Downloading to Ready or Failed; install
 * acts only in Ready. start creates the notification channel and schedules the periodic worker.
 * onForeground and inBackground chain refresh, an automatic download on unmetered networks, and
 * then either an install prompt or a one-time notification.
 */
package com.garvovia.app.data

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.garvovia.app.BuildConfig
import com.garvovia.app.MainActivity
import com.garvovia.app.R
import com.garvovia.app.garvovia
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.time.LocalDate
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import okhttp3.Request

object AppUpdates {

    /**
     * States follow the order of a normal check and download; Failed carries the version when one
     * was already known, and null when the server could not be reached.
     */
    sealed interface State {
        data object Idle : State
        data object Checking : State
        data class UpToDate(val version: String) : State
        data class Available(val v: AppVersion) : State
        data class Downloading(val v: AppVersion, val done: Long, val total: Long) : State
        data class Ready(val v: AppVersion) : State
        data class Failed(val v: AppVersion?, val message: String) : State
    }

    private val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * Held for a whole download, so a second caller, such as the worker and a foreground check at
     * the same moment, gets false instead of writing the same part file.
     */
    private val downloading = Mutex()

    /**
     * Kept in memory only, so the ten-minute throttle starts over with each process.
     */
    private var lastForegroundCheck = 0L

    /**
     * Version code for which onForeground has already opened the installer; it stops the prompt
     * from coming back on every return to the app for the same version.
     */
    private var offered = 0

    private const val FRESH_STARTS_A_DAY = 3

    private const val APK_MIME = "application/vnd.android.package-archive"
    private const val WORK = "app-update"
    private const val PREFS = "app-update"
    private const val CHANNEL = "updates"
    private const val LIMIT_TEXT =
        "Сегодня скачать не получилось. Попробуй завтра или скачай файл на сайте."

    fun start(context: Context) {
        if (!BuildConfig.SELF_UPDATE) return
        // Creating a channel whose id already exists is allowed; the system keeps that channel's
        // user settings.
        context.getSystemService(NotificationManager::class.java)
            .createNotificationChannel(
                NotificationChannel(CHANNEL, "Новая версия приложения", NotificationManager.IMPORTANCE_DEFAULT),
            )
        // The unique name with the UPDATE policy updates an existing schedule instead of adding a
        // second one; the job runs every six hours and only while a network is connected.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            WORK,
            ExistingPeriodicWorkPolicy.UPDATE,
            PeriodicWorkRequestBuilder<UpdateWorker>(6, TimeUnit.HOURS)
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
                )
                .build(),
        )
    }

    private fun dir(context: Context) = File(context.cacheDir, "updates")
    /**
     * The finished file and its part file share the prefix "GarvoVia-<code>.", so fetch's cleanup
     * keeps both for the current version; code 170 gives GarvoVia-170.apk and
     * GarvoVia-170.apk.part.
     */
    private fun apkOf(context: Context, code: Int) = File(dir(context), "GarvoVia-$code.apk")
    private fun partOf(context: Context, code: Int) = File(dir(context), "GarvoVia-$code.apk.part")
    private fun unmetered(context: Context): Boolean =
        !context.getSystemService(ConnectivityManager::class.java).isActiveNetworkMetered

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    @Suppress("DEPRECATION")
    private fun verified(context: Context, file: File, code: Int): Boolean {
        if (!file.isFile) return false
        val info = context.packageManager.getPackageArchiveInfo(file.path, 0) ?: return false
        return info.packageName == context.packageName && PackageInfoCompat.getLongVersionCode(info) == code.toLong()
    }

    suspend fun onForeground(context: Context) {
        if (!BuildConfig.SELF_UPDATE) return
        // 10 * 60_000 ms is ten minutes between foreground checks.
        if (System.currentTimeMillis() - lastForegroundCheck < 10 * 60_000) return
        lastForegroundCheck = System.currentTimeMillis()
        val v = refresh(context) ?: return
        // Downloads start on their own only on unmetered networks; on a metered network the state
        // stays Available until the user acts.
        if (state.value is State.Available && unmetered(context)) download(context, v)
        // State is read again because the download above may have moved it to Ready.
        if (state.value is State.Ready && offered != v.code) {
            offered = v.code
            install(context)
        }
    }

    /**
     * Returns the server's version when it is newer, otherwise null. While a download runs, it
     * returns that version without calling the server, so Checking never overwrites Downloading.
     */
    suspend fun refresh(context: Context): AppVersion? {
        (state.value as? State.Downloading)?.let { return it.v }
        _state.value = State.Checking
        val v = try {
            val api = context.garvovia.api
            // Only ApiError is caught here; any other exception goes up to the caller.
            api.decode(AppVersion.serializer(), api.get("/api/app/version"))
        } catch (_: ApiError) {
            _state.value = State.Failed(null, "Не получилось связаться с сервером. Проверь интернет.")
            return null
        }
        // Codes up to the installed build are not treated as newer, so every cached file is deleted,
        // since there is no pending update to keep.
        if (v.code <= BuildConfig.VERSION_CODE) {
            _state.value = State.UpToDate(BuildConfig.VERSION_NAME)
            dir(context).listFiles()?.forEach { it.delete() }
            return null
        }
        _state.value = if (verified(context, apkOf(context, v.code), v.code)) {
            State.Ready(v)
        } else {
            State.Available(v)
        }
        return v
    }

    /**
     * tryLock does not wait; it returns false at once if a download is already running. The
     * finally block releases the lock on failure or cancellation too.
     */
    suspend fun download(context: Context, v: AppVersion): Boolean {
        if (!downloading.tryLock()) return false
        return try {
            withContext(Dispatchers.IO) { fetch(context, v) }
        } finally {
            downloading.unlock()
        }
    }

    private suspend fun fetch(context: Context, v: AppVersion): Boolean {
        val apk = apkOf(context, v.code)
        if (verified(context, apk, v.code)) {
            _state.value = State.Ready(v)
            return true
        }
        // Keep only files of the version being fetched.
        val folder = dir(context).apply { mkdirs() }
        // Deletes every file belonging to another version.
        folder.listFiles()?.filter { !it.name.startsWith("GarvoVia-${v.code}.") }
            ?.forEach { it.delete() }

        val part = partOf(context, v.code)
        // The resume offset is the length of the existing part file.
        var done = if (part.isFile) part.length() else 0L
        // Only a start from zero counts against the daily limit; resuming a part file is always
        // allowed.
        if (done == 0L && !freshStartAllowed(context, v.code)) {
            _state.value = State.Failed(v, LIMIT_TEXT)
            return false
        }
        var total = -1L
        try {
            val response = context.garvovia.api.http.newCall(
                Request.Builder()
                    .url(context.garvovia.api.url("/download/android"))
                    .apply { if (done > 0) header("Range", "bytes=$done-") }
                    .build(),
            ).execute()
            response.use {
                val body = it.body ?: throw IOException("empty")
                when (it.code) {
                    // Server ignored the range: the download starts over.
                    200 -> {
                        // A 200 reply to a ranged request throws away the progress, so it counts
                        // as a fresh start; throwing with LIMIT_TEXT as the message lets the catch
                        // show the limit text.
                        if (done > 0 && !freshStartAllowed(context, v.code)) {
                            throw IOException(LIMIT_TEXT)
                        }
                        done = 0L
                        // contentLength is -1 when unknown; then the size check after the loop is
                        // skipped.
                        total = body.contentLength()
                    }
                    // "Content-Range: bytes 1048576-5242879/5242880" gives a total of 5242880;
                    // without the header, the total is done plus the remaining body length.
                    206 -> total = it.header("Content-Range")?.substringAfter('/')?.toLongOrNull()
                        ?: (done + body.contentLength())
                    // Range not satisfiable: the part file is already complete.
                    416 -> total = done
                    else -> throw IOException("HTTP ${it.code}")
                }
                if (response.code != 416) {
                    // Appends only when resuming, so a 200 reply overwrites the part file from the
                    // start.
                    FileOutputStream(part, done > 0).use { out ->
                        val input = body.byteStream()
                        val buf = ByteArray(64 * 1024)
                        var shownAt = 0L
                        while (true) {
                            // Cancellation stops the loop between chunks; CancellationException is
                            // not an IOException, so it passes by the catch below.
                            currentCoroutineContext().ensureActive()
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            done += n
                            // Report progress every 256 KiB and at the end.
                            if (done - shownAt >= 256 * 1024 || done == total) {
                                shownAt = done
                                _state.value = State.Downloading(v, done, total)
                            }
                        }
                    }
                }
                // A short body keeps the part file, so the next attempt resumes from where this
                // one stopped.
                if (total > 0 && done < total) throw IOException("short")
            }
        } catch (e: IOException) {
            _state.value = State.Failed(
                v,
                if (e.message == LIMIT_TEXT) LIMIT_TEXT
                else "Скачивание прервалось. Нажми «Обновить» — продолжим с того же места.",
            )
            return false
        }
        // If renaming or verifying fails, both files are deleted, so the next attempt starts from
        // zero and counts against the limit.
        if (part.renameTo(apk) && verified(context, apk, v.code)) {
            _state.value = State.Ready(v)
            return true
        }
        apk.delete(); part.delete()
        _state.value = State.Failed(v, "Файл скачался с ошибкой. Нажми «Обновить», чтобы скачать заново.")
        return false
    }

    // Limits how many downloads of a version may start from scratch per day.
    private fun freshStartAllowed(context: Context, code: Int): Boolean {
        // The key holds the version code and the local date, so each version gets its own count
        // that starts over on a new calendar day.
        val key = "fresh-$code-${LocalDate.now()}"
        val prefs = prefs(context)
        val used = prefs.getInt(key, 0)
        if (used >= FRESH_STARTS_A_DAY) return false
        prefs.edit().putInt(key, used + 1).apply()
        return true
    }

    /**
     * The content URI with a read grant lets the installer open a file in the private cache;
     * NEW_TASK allows starting it from a non-activity context such as the worker.
     */
    private fun installIntent(context: Context, apk: File): Intent =
        Intent(Intent.ACTION_VIEW)
            .setDataAndType(
                FileProvider.getUriForFile(context, "${context.packageName}.files", apk),
                APK_MIME,
            )
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)

    fun install(context: Context) {
        // Outside Ready nothing happens; a device with no activity for the intent is ignored
        // silently.
        val ready = state.value as? State.Ready ?: return
        try {
            context.startActivity(installIntent(context, apkOf(context, ready.v.code)))
        } catch (_: ActivityNotFoundException) {
        }
    }

    suspend fun inBackground(context: Context): Boolean {
        // Returns false only when the check itself failed; a failed download after a successful
        // check still returns true.
        val v = refresh(context) ?: return state.value !is State.Failed
        if (state.value is State.Available && unmetered(context)) download(context, v)
        // Notify once per version and kind of news.
        val kind = if (state.value is State.Ready) "told-ready" else "told-out"
        val prefs = prefs(context)
        if (prefs.getInt(kind, 0) < v.code && AppNotifications.permitted(context)) {
            val ready = kind == "told-ready"
            val intent = if (ready) installIntent(context, apkOf(context, v.code))
            else Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Request code and notification id 7 are fixed, so a new notification replaces the
            // previous one, and UPDATE_CURRENT replaces the old pending intent's data.
            val tap = PendingIntent.getActivity(
                context, 7, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            val notification = NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(0xFF8B5CF6.toInt())
                .setContentTitle(
                    if (ready) "Новая версия GarvoVia скачана" else "Вышла новая версия GarvoVia ${v.version}",
                )
                .setContentText(
                    if (ready) "Нажми и выбери «Установить»."
                    else "Открой приложение и нажми «Обновить».",
                )
                .setContentIntent(tap)
                .setAutoCancel(true)
                .build()
            // The version is marked as announced only after notify succeeds; a SecurityException
            // leaves the key unchanged, so the next run tries again.
            try {
                NotificationManagerCompat.from(context).notify(7, notification)
                prefs.edit().putInt(kind, v.code).apply()
            } catch (_: SecurityException) {
            }
        }
        return true
    }
}
