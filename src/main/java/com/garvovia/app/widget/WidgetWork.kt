/*
 * Background worker that fetches today's moon data once and redraws every placed instance of both
 * widget types from it. If the request fails, decoding throws, or the day is missing, it returns
 * retry so WorkManager runs it again later. Otherwise it builds one tap intent and one moon bitmap
 * and reuses them for every widget.
 */
package com.garvovia.app.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.RemoteViews

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import com.garvovia.app.R
import com.garvovia.app.data.MoonToday
import com.garvovia.app.garvovia

import java.util.TimeZone

/** Один запрос на все виджеты обоих типов. */
class WidgetWork(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val app = applicationContext
        // runCatching turns any exception from the request or from decoding into null, which leads
        // to a retry. The device's default time zone ID is sent as the tz parameter.
        val today = runCatching {
            val api = app.garvovia.api
            api.decode(MoonToday.serializer(), api.get("/api/moon/today?tz=${TimeZone.getDefault().id}"))
        }.getOrNull() ?: return Result.retry()

        val day = today.day ?: return Result.retry()
        // The PendingIntent below uses request code 7. FLAG_UPDATE_CURRENT makes an existing
        // intent with that code take this one's data, and FLAG_IMMUTABLE keeps it from being
        // changed by the receiver.
        val manager = AppWidgetManager.getInstance(app)
        // Любой тап открывает в приложении экран луны.
        val open = PendingIntent.getActivity(app, 7,
            Intent(Intent.ACTION_VIEW, Uri.parse("com.garvovia.app:/open?path=/moon")).setPackage(app.packageName),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // The bitmap is drawn once as a 220-pixel square and then set on every widget of both
        // layouts.
        val bitmap = moonBitmap(app, day.angle, 220)

        manager.getAppWidgetIds(ComponentName(app, MoonWidget::class.java)).forEach { id ->
            val views = RemoteViews(app.packageName, R.layout.widget_moon).apply {
                setImageViewBitmap(R.id.w_moon, bitmap)
                setTextViewText(R.id.w_title, day.phaseTitle)
                setTextViewText(R.id.w_sub, "${day.lunarDay}-й лунный день · Луна — ${day.signTitle}")
                setOnClickPendingIntent(R.id.w_root, open)
            }
            manager.updateAppWidget(id, views)
        }
        manager.getAppWidgetIds(ComponentName(app, AffirmationWidget::class.java)).forEach { id ->
            val views = RemoteViews(app.packageName, R.layout.widget_affirmation).apply {
                setTextViewText(R.id.w_text, "«${day.affirmation.trimEnd('.')}»")
                setImageViewBitmap(R.id.w_moon, bitmap)
                setOnClickPendingIntent(R.id.w_root, open)
            }
            manager.updateAppWidget(id, views)
        }
        return Result.success()
    }
}
