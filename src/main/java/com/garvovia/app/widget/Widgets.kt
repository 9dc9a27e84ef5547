/*
 * Helpers shared by the widget providers and WidgetWork: scheduling the worker, checking whether
 * any widget is still placed, and drawing the phase disc. refreshWidgets pairs an immediate run
 * with a periodic one. hasAnyWidget lets onDisabled cancel the periodic run only when no widget of
 * either type is left.
 */
package com.garvovia.app.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF

import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import com.garvovia.app.R

import java.util.concurrent.TimeUnit

import kotlin.math.abs
import kotlin.math.cos

private const val WORK = "widgets"

/** Подтянуть день и раздать всем виджетам + поставить обновление каждые 3 часа. */
fun refreshWidgets(context: Context) {
    val work = WorkManager.getInstance(context)
    // REPLACE drops any pending immediate run so each call gets a fresh one. KEEP leaves an
    // existing 3-hour schedule alone instead of restarting its period.
    work.enqueueUniqueWork("$WORK-now", ExistingWorkPolicy.REPLACE,
        OneTimeWorkRequest.Builder(WidgetWork::class.java).build())
    work.enqueueUniquePeriodicWork(WORK, ExistingPeriodicWorkPolicy.KEEP,
        PeriodicWorkRequest.Builder(WidgetWork::class.java, 3, TimeUnit.HOURS).build())
}

/** Остался ли на рабочем столе хоть один наш виджет (любого типа). */
fun hasAnyWidget(context: Context): Boolean {
    val manager = AppWidgetManager.getInstance(context)
    return manager.getAppWidgetIds(ComponentName(context, MoonWidget::class.java)).isNotEmpty() ||
        manager.getAppWidgetIds(ComponentName(context, AffirmationWidget::class.java)).isNotEmpty()
}

/**
 * Диск текущей фазы для виджетов: растр луны, обрезанный по кругу и прикрытый тенью фазы.
 */
fun moonBitmap(context: Context, angle: Double, size: Int): Bitmap {
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val half = size / 2f
    canvas.save()
    val clip = Path().apply { addCircle(half, half, half, Path.Direction.CW) }
    canvas.clipPath(clip)

    // Растр луны растягивается на весь диск.
    BitmapFactory.decodeResource(context.resources, R.drawable.moon)?.let { moon ->
        canvas.drawBitmap(moon, null, RectF(0f, 0f, size.toFloat(), size.toFloat()),
            Paint(Paint.FILTER_BITMAP_FLAG))
    }

    // Any angle is brought into 0..360; for example, -90 becomes 270. Angles up to 180 count as
    // waxing. Waning angles are folded back, so t goes from 1 at 0 to -1 at 180.
    val phase = (angle % 360 + 360) % 360
    val waxing = phase <= 180
    val t = cos(Math.toRadians(if (waxing) phase else 360 - phase)).toFloat()
    val shadow = Path().apply {
        arcTo(RectF(0f, 0f, size.toFloat(), size.toFloat()), -90f, -180f)
        // The shadow is the left half-disc extended or cut by a half-ellipse whose width is
        // size·|t|. At 0 (t = 1) it covers the whole disc, at 90 (t = 0) just the left half, and
        // at 180 (t = -1) nothing.
        arcTo(RectF(half - half * abs(t), 0f, half + half * abs(t), size.toFloat()),
            90f, if (t > 0) -180f else 180f)
        close()
    }
    // Убывающая луна — зеркало растущей.
    if (!waxing) canvas.scale(-1f, 1f, half, half)
    canvas.drawPath(shadow, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(230, 6, 4, 13) })
    // Restoring the canvas removes both the circular clip and the mirroring.
    canvas.restore()
    return bitmap
}
