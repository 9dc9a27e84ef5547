/*
 * Checks the moon and affirmation home-screen widgets through Robolectric's AppWidgetManager
 * shadow. Placing a widget must schedule the "widgets-now" and "widgets" work. The test then runs
 * WidgetWork directly: first with every request failing, which gives a retry and leaves the views
 * empty, then normally, which fills titles, texts and pictures. The second test follows the
 * "widgets" work through placing, disabling and placing again.
 */
package com.garvovia.app.widget

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import android.widget.TextView
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import com.garvovia.app.R
import com.garvovia.app.TestApp
import com.garvovia.app.runWorker
import com.garvovia.app.workState
import androidx.work.ListenableWorker.Result
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(AndroidJUnit4::class)
class WidgetsTest {
    private val app = TestApp.app
    private val widgets = shadowOf(AppWidgetManager.getInstance(app))
    /**
     * Reads the current text of one view inside the rendered widget with the given id.
     */
    private fun text(id: Int, view: Int) = widgets.getViewFor(id).findViewById<TextView>(view).text.toString()

    @Test
    fun placedWidgetsAreFilledFromTheStandInAndOpenTheMoon() {
        TestApp.connect()
        val moon = widgets.createWidget(MoonWidget::class.java, R.layout.widget_moon)
        val words = widgets.createWidget(AffirmationWidget::class.java, R.layout.widget_affirmation)
        // The update scheduled the work; it runs here as WorkManager runs it.
        assertTrue(workState("widgets-now") != null && workState("widgets") != null)
        TestApp.server.failAll = true
        // With every request failing, the worker asks for a retry and the title stays empty.
        assertEquals(Result.retry(), runWorker(::WidgetWork))
        assertEquals("", text(moon, R.id.w_title))
        TestApp.server.failAll = false
        assertEquals(Result.success(), runWorker(::WidgetWork))

        assertTrue(text(moon, R.id.w_title).isNotEmpty())

        // The subtitle must be a lunar day number followed by a «Луна —» part; the message
        // argument shows the actual subtitle if it does not match.
        assertTrue(text(moon, R.id.w_sub), Regex("\\d+-й лунный день · Луна — .+").matches(text(moon, R.id.w_sub)))
        assertEquals("«Я двигаюсь в ритме Луны»", text(words, R.id.w_text))
        for (id in listOf(moon, words)) {
            val picture = widgets.getViewFor(id).findViewById<ImageView>(R.id.w_moon).drawable as BitmapDrawable
            // Both widgets carry a moon picture, and each must be a bitmap 220 pixels wide.
            assertEquals(220, picture.bitmap.width)
        }
        // A tap on the widget opens the moon inside the app.
        widgets.getViewFor(moon).findViewById<android.view.View>(R.id.w_root).performClick()
        val open = shadowOf(app).nextStartedActivity
        // The click must start an activity in the app's own package with the app scheme and the
        // moon path.
        assertEquals("com.garvovia.app:/open?path=/moon", open.dataString)
        assertEquals(app.packageName, open.`package`)
    }

    @Test
    fun disablingTheLastWidgetCancelsTheWorkButNotWhileAnotherIsPlaced() {
        TestApp.connect()
        // An update broadcast for widget id 1 goes to MoonWidget, and idling the main looper lets
        // the receiver run and schedule the work.
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, MoonWidget::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(1)))
        ShadowLooper.idleMainLooper()
        TestApp.waitUntil { workState("widgets")?.isFinished == false }
        // With no widget placed, disabling must cancel the work.
        MoonWidget().onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED))
        TestApp.waitUntil { workState("widgets") == WorkInfo.State.CANCELLED }

        // An affirmation widget is placed so that one widget remains; the disabled broadcast to
        // MoonWidget must then leave the work running.
        widgets.createWidget(AffirmationWidget::class.java, R.layout.widget_affirmation)
        TestApp.waitUntil { workState("widgets")?.isFinished == false }
        MoonWidget().onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED))
        // There is no state change to wait for here, so a fixed pause gives any cancellation time
        // to happen before the state is read.
        Thread.sleep(300)
        assertEquals(false, workState("widgets")?.isFinished)
    }
}
