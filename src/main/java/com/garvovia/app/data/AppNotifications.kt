/*
 * Polls a server inbox in the background and turns new items into system notifications. start
 * schedules one unique periodic job that needs a network, and fetch reads a cursor from private
 * preferences, requests items after it, posts them through show and saves the newest id. stop
 * cancels that job and wipes the cursor, so the next run starts fresh without replaying history.
 * show posts to CHANNEL, so channel must have created it first.
 */
package com.garvovia.app.data

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.garvovia.app.MainActivity
import com.garvovia.app.R
import com.garvovia.app.garvovia
import java.util.concurrent.TimeUnit

object AppNotifications {
    private const val CHANNEL = "day"
    private const val WORK = "inbox"
    private const val PREFS = "notifications"

    fun channel(context: Context) {
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, "Напоминания", NotificationManager.IMPORTANCE_DEFAULT)
                .apply { description = "Утреннее сообщение, вечернее напоминание о дневнике и итоги недели" },
        )
    }

    /**
     * Below API 33 there is no runtime permission for posting, so this is always true there.
     */
    fun permitted(context: Context): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
        PackageManager.PERMISSION_GRANTED

    fun start(context: Context) {
        // Fifteen minutes is the shortest period WorkManager accepts.
        val request = PeriodicWorkRequestBuilder<InboxWorker>(15, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // KEEP leaves an already scheduled job alone, so calling start again does not reset its
        // timing.
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork(WORK, ExistingPeriodicWorkPolicy.KEEP, request)
    }

    fun stop(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(WORK)
        // Dropping the cursor makes the next fetch behave as a first run.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }

    // Докатывает ленту одним прогоном: на первом — только курсор, без шквала из истории.
    suspend fun fetch(context: Context): Boolean {
        val api = context.garvovia.api
        val state = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val cursor = state.getString("last", null)

        // Returns false only for an ApiError with status 0, and true otherwise.
        val inbox = try {
            val query = if (cursor == null) "" else "?after=${Uri.encode(cursor)}"
            api.decode(
                Inbox.serializer(),
                api.get("/api/notifications/inbox$query"),
            )
        } catch (error: ApiError) {
            // On 401 or 404 polling stops and the cursor is cleared.
            if (error.status == 401 || error.status == 404) stop(context)
            return error.status != 0
        }
        // When the server reports notifications as disabled, nothing is shown and the cursor stays
        // as it was.
        if (!inbox.enabled) return true

        if (inbox.items.isNotEmpty()) {
            // On a first run nothing is shown and only the cursor is stored. For example, items a,
            // b and c save "c", and the next request asks for items after c.
            if (cursor != null) for (item in inbox.items) show(context, item)
            state.edit().putString("last", inbox.items.last().id).apply()
        } else if (cursor == null) {
            // Первый прогон ещё не поймал нового: ждём от тишины, а не перечитываем прошлое.
            state.edit().putString("last", "").apply()
        }
        return true
    }

    private fun show(context: Context, item: InboxItem) {
        // Items skipped here are still passed by the cursor, so they never show up later.
        if (!permitted(context)) return

        // For "Hi\n\nText", the title is "Hi" and the body is "Text". Empty text gives the title
        // "GarvoVia" and an empty body.
        val lines = item.text.split("\n").filter { it.isNotBlank() }
        val title = lines.firstOrNull() ?: "GarvoVia"
        val body = lines.drop(1).joinToString("\n")

        val open = Intent(context, MainActivity::class.java)
            .setData(Uri.parse("com.garvovia.app:/open?path=${Uri.encode(item.path)}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // The request code comes from the item id, so each item keeps its own PendingIntent and
        // FLAG_UPDATE_CURRENT does not overwrite another item's link.
        val tap = PendingIntent.getActivity(
            context,
            item.id.hashCode(),
            open,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(0xFF8B5CF6.toInt())
            .setContentTitle(title)
            .setContentText(body.lineSequence().firstOrNull() ?: "")
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(tap)
            .setAutoCancel(true)
            .build()
        try {
            // The notification id matches the request code, so an item delivered again replaces
            // its earlier notification instead of stacking.
            NotificationManagerCompat.from(context).notify(item.id.hashCode(), notification)
        } catch (_: SecurityException) {
            // разрешение отозвали между проверкой и публикацией
        }
    }
}
