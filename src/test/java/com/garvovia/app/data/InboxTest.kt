/*
 * Tests InboxWorker, which polls the server's inbox for the signed-in user, shows new items as
 * notifications and keeps the last position seen under "last" in the "notifications" preferences.
 * The first run only stores that cursor, so items already waiting are not posted; later runs post
 * what was added since and move the cursor on. An unreachable server makes the worker ask for a
 * retry. A 401 cancels the unique "inbox" work and leaves the cursor unset.
 */
package com.garvovia.app.data

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker.Result
import androidx.work.WorkInfo
import com.garvovia.app.MainActivity
import com.garvovia.app.TestApp
import com.garvovia.app.runWorker
import com.garvovia.app.workState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class InboxTest {
    private val app = TestApp.app
    private val shown get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    /**
     * Null until the worker has run once for a signed-in user; the second test relies on this to
     * show that a 401 stores nothing.
     */
    private val cursor get() = app.getSharedPreferences("notifications", Context.MODE_PRIVATE).getString("last", null)

    @Test
    fun firstRunKeepsOnlyTheCursorLaterRunsPostEachNewItem() {
        val email = "inbox${System.nanoTime()}@mail.example"
        TestApp.signIn(email)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        TestApp.server.addInboxItem(email, "Старое", "/diary")
        AppNotifications.start(app)   // as MainScreen does when the feature is on
        // False means the unique work is enqueued or running; null, meaning never scheduled, would
        // also fail this comparison.
        assertEquals(false, workState("inbox")?.isFinished)

        assertEquals(Result.success(), runWorker(::InboxWorker))
        assertTrue(shown.isEmpty())
        val first = cursor!!
        // The item's text is split at the blank line: the first line becomes the title and the
        // rest the body, as the assertions below show.
        TestApp.server.addInboxItem(email, "Луна в Раке\n\nЗагляни в дневник", "/diary")
        assertEquals(Result.success(), runWorker(::InboxWorker))

        val n = shown.single()
        assertEquals("day", n.channelId)
        assertEquals("Луна в Раке", n.extras.getString(NotificationCompat.EXTRA_TITLE))
        assertEquals("Загляни в дневник", n.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString())
        val tap = shadowOf(n.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        // The tap carries the item's path as the path query parameter of the app link, the same
        // form TestApp.launch builds.
        assertEquals("/diary", tap.data?.getQueryParameter("path"))
        assertTrue(cursor != first)
    }

    @Test
    fun unreachableServerIsRetriedAndSignedOutStopsPolling() {
        TestApp.connect()
        AppNotifications.start(app)
        // Nothing listens on port 1, so the connection is refused.
        app.api.baseUrl = "http://127.0.0.1:1"
        assertEquals(Result.retry(), runWorker(::InboxWorker))

        TestApp.connect()   // not signed in: the stand-in answers 401
        assertEquals(Result.success(), runWorker(::InboxWorker))
        // Cancellation is recorded asynchronously by WorkManager, so the test waits for the state
        // instead of reading it at once.
        TestApp.waitUntil { workState("inbox") == WorkInfo.State.CANCELLED }
        assertNull(cursor)
        assertTrue(shown.isEmpty())
    }
}
