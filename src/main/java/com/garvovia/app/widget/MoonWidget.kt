/*
 * Home-screen widget provider; updates for it and its subclass AffirmationWidget both go through
 * refreshWidgets and the shared worker.
 */
package com.garvovia.app.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context

import androidx.work.WorkManager

/**
 * Лунный виджет. Обновление общее для всех виджетов приложения: их все перерисовывает WidgetWork.
 */
open class MoonWidget : AppWidgetProvider() {
    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) = refreshWidgets(context)

    /** Последний виджет любого типа ушёл с экрана — больше не дёргаем сервер по расписанию. */
    override fun onDisabled(context: Context) {
        // The other widget type is checked first. The name matches the periodic work that
        // refreshWidgets enqueues.
        if (!hasAnyWidget(context)) WorkManager.getInstance(context).cancelUniqueWork("widgets")
    }
}
