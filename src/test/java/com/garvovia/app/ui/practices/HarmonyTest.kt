/*
 * These tests drive the «Гармония» tab through Compose semantics against the server behind
 * TestApp. Each test signs in or connects, launches the activity (sometimes at a deep-link path)
 * and then waits for Russian labels to appear. The helpers count, see, tap and requested are
 * shared by all tests: see polls count for up to 15 s, tap clicks the first exact match, and
 * requested polls the server's request log. The sleep test also inspects the media session's
 * player, the SleepTimer object and Robolectric's AlarmManager and main-looper shadows to check
 * playback, the timer and its fade.
 */
package com.garvovia.app.ui.practices

import android.app.AlarmManager
import android.net.Uri
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garvovia.app.TestApp
import com.garvovia.app.TestGarvoviaApp
import com.garvovia.app.data.JournalAnswer
import com.garvovia.app.data.Practice
import com.garvovia.app.ui.theme.GarvoviaTheme
import com.garvovia.app.sleep.SleepTimer
import org.robolectric.Shadows.shadowOf
import java.io.File
import kotlinx.coroutines.runBlocking
import java.util.concurrent.TimeUnit.MILLISECONDS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper

/** The «Гармония» tab: hub, practices library, a practice with music and journal, meditations, sleep sounds. */
@RunWith(AndroidJUnit4::class)
class HarmonyTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Matches by substring, so one label inside a longer text counts too. This is why «Шумы»
     * counts 2 once the layer's volume line appears beside its card.
     */
    private fun count(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size
    private fun see(text: String) = compose.waitUntil(15_000) { count(text) > 0 }
    /**
     * Unlike see, this matches the whole text exactly and takes the first hit. Bottom-tab labels
     * are tapped with scroll = false because they sit outside any scrolling list.
     */
    private fun tap(text: String, scroll: Boolean = true) =
        compose.onAllNodesWithText(text)[0].let { if (scroll) it.performScrollTo() else it }.performClick()
    /**
     * Polls TestApp's own wait rather than the compose clock. A request passes when its log line
     * starts with "GET " plus the path, so a query string may follow.
     */
    private fun requested(path: String) = TestApp.waitUntil(15_000) { TestApp.server.requests().any { it.startsWith("GET $path") } }

    @Test
    fun hubShowsPracticeOfTheDayAndTilesThatLeadToMeditations() {
        TestApp.signIn()
        TestApp.launch()
        tap("Гармония", scroll = false)
        see("Всё для себя")
        see("Твоя практика")
        listOf("Музыка для сна", "Практики", "Дневник").forEach { see(it) }
        // The hub must not offer the lunar calendar even after its own tiles have loaded.
        assertEquals(0, count("Лунный календарь"))
        tap("Медитации")
        see("Медитации и дыхание")
        see("Сканирование тела")
        see("Квадратное дыхание")
        // The meditations list has already loaded here, so a zero count means this practice is
        // really left out rather than not yet shown.
        assertEquals(0, count("Утренние аффирмации"))
    }

    @Test
    fun libraryPicksByMoodAndFiltersByKind() {
        TestApp.signIn()
        TestApp.launch("/practices")
        see("Как ты сейчас?")
        // Choosing the mood brings up its own section. «Дневник» next acts as a kind filter here,
        // while on the hub the same word is a tile.
        tap("Тревога")
        see("Когда тревога")
        tap("Дневник")
        see("Дневник благодарности")
        tap("Дневник благодарности")
        see("Как делать")
    }

    @Test
    fun practicePlaysItsMusicMixesALayerAndShowsTheDoneAnswer() {
        TestApp.signIn()
        // The p= query opens this practice directly, and its music starts with no tap, which the
        // request for its .wav confirms.
        TestApp.launch("/practices?p=meditation-body")
        see("Музыка включена")
        requested("/audio/practice-meditation-body.wav")
        see("Шумы")
        // onNode needs exactly one match, so a second switch on this screen would make this line
        // fail.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        tap("Шумы")
        // the layer gets its own volume line beside its card, and its own player fetches the sound
        compose.waitUntil(10_000) { count("Шумы") == 2 }
        requested("/audio/sleep-noise-soft.wav")
        tap("Отметить выполненной")
        see("Отмечено. Всего: 1")
        see("Выполнено сегодня")
    }

    @Test
    fun meditationTimerKeepsAStepSkippedAheadByHand() {
        // Compose state hoisted out of TimerPlayer. The player reports each step through the
        // callback, and the new value is passed back in on recomposition.
        var shown by mutableIntStateOf(0)
        TestApp.connect()
        TestApp.launch().onActivity {
            // 2 minutes over 60 steps gives 120 s / 60 = 2 s per step, which the timing below
            // relies on.
            it.setContent { GarvoviaTheme { TimerPlayer(Practice(minutes = 2, steps = List(60) { n -> "Шаг $n" }), shown) { n -> shown = n } } }
        }
        see("Начать")
        tap("Начать", scroll = false)
        see("Следующий шаг")
        // Five manual skips from step 0 set shown to 5.
        repeat(5) { tap("Следующий шаг", scroll = false) }
        // A step every 2 seconds: the timer's own step passes 1, below the one chosen by hand.
        repeat(12) { Thread.sleep(250); compose.mainClock.advanceTimeBy(500) }
        assertEquals(5, shown)
    }

    @Test
    fun journalSavesByItselfAndCutsTheEntryAt5000Characters() {
        val app = TestApp.signIn()
        TestApp.launch("/practices?p=meditation-moon")
        see("Записи хранятся в личном кабинете.")
        // "слово " is 6 characters, and 834 copies make 5 004, four over the cap.
        compose.onNode(hasSetTextAction()).performScrollTo().performTextInput("слово ".repeat(834))
        // No save button is pressed: the entry is saved as it is typed.
        see("Сохранено в личном кабинете")
        // Reads the entry back through the app's own API client. single() also requires that
        // saving produced exactly one entry, not one per save.
        val saved = runBlocking { app.api.decode(JournalAnswer.serializer(), app.api.get("/api/practices/meditation-moon/journal")) }
        assertEquals(5_000, saved.entries.single().text.length)
    }

    @Test
    fun sleepPlaysFromADownloadedFileDownloadsAllAndSetsTheTimer() {
        val app = TestApp.signIn()
        TestApp.launch()
        tap("Гармония", scroll = false)
        tap("Музыка для сна")
        tap("Скачать всё")
        see("Все звуки сохранены")
        val dir = File(app.filesDir, "sleep")
        // listFiles returns null when the folder does not exist, and the !! turns that into a
        // failure. Six .mp3 files are expected after «Скачать всё».
        assertEquals(6, dir.listFiles { f -> f.name.endsWith(".mp3") }!!.size)
        // Played from the saved file: after a download, the compose rule's test dispatcher (unlike a device's
        // main dispatcher) would resume playTrack on the download thread, which the media controller refuses.
        tap("Слушать")
        see("Пауза")
        // Casts to the test application to reach the playback service. Exactly one media session
        // must exist.
        val player = (app as TestGarvoviaApp).sleepService.get().sessions.single().player
        // The item's URI must be the downloaded file, so playback is from disk rather than from
        // the network.
        assertEquals(Uri.fromFile(File(dir, "rain-soft.mp3")), player.currentMediaItem!!.localConfiguration!!.uri)
        assertTrue(player.playWhenReady)
        // The last track is stored as the sound's name without the .mp3 extension.
        assertEquals("rain-soft", app.sleep.lastTrack)

        tap("30 мин")
        see("Звук стихнет к")
        val end = SleepTimer.endsAt.value!!
        // The end must lie within 10 s of now plus 1 800 000 ms (30 minutes).
        assertTrue(Math.abs(end - System.currentTimeMillis() - 30 * 60_000L) < 10_000)
        SleepTimer.restore(app)
        // Restoring from stored state must give back the same end time, not start a new 30
        // minutes.
        assertEquals(end, SleepTimer.endsAt.value)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // The timer is backed by exactly one scheduled alarm.
        TestApp.waitUntil { alarms.scheduledAlarms.size == 1 }
        tap("Выкл")
        // «Выкл» must clear both the end time and the alarm.
        TestApp.waitUntil { SleepTimer.endsAt.value == null && alarms.scheduledAlarms.isEmpty() }

        // when the timer's end comes, the service fades the sound out and pauses it
        tap("15 мин")
        see("Звук стихнет к")
        // Runs the main looper up to half a fade before the end. For a 15-minute timer that is
        // about 900 000 − FADE_MS / 2 ms from now. The range check allows for the clock moving
        // between the reads.
        ShadowLooper.idleMainLooper(SleepTimer.endsAt.value!! - SleepTimer.FADE_MS / 2 - System.currentTimeMillis(), MILLISECONDS)
        assertTrue(player.volume in 0.1f..0.9f)
        // A further full fade carries past the end, so playback must be paused and the timer
        // cleared.
        ShadowLooper.idleMainLooper(SleepTimer.FADE_MS, MILLISECONDS)
        assertFalse(player.playWhenReady)
        assertNull(SleepTimer.endsAt.value)
        see("Слушать")
    }

    @Test
    fun sleepShowsTheErrorWhenASoundDoesNotLoad() {
        TestApp.signIn()
        TestApp.launch()
        tap("Гармония", scroll = false)
        tap("Музыка для сна")
        see("Слушать")
        // Turned on only after «Слушать» is visible, so the track list has already loaded and only
        // the sound fetch fails. The finally block turns it off again for the tests that follow.
        TestApp.server.failAll = true
        try {
            tap("Слушать")
            see("Не получилось загрузить звук. Попробуй ещё раз.")
        } finally {
            TestApp.server.failAll = false
        }
    }
}
