/*
 * Profile, account, settings and about, reached from the «Профиль» tab against the stand-in.
 */
package com.garvovia.app.ui.profile

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import com.garvovia.app.TestApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL
import java.util.TimeZone

@RunWith(AndroidJUnit4::class)
class ProfileTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Matches by substring and polls for up to 10 s by default.
     */
    private fun seen(text: String, ms: Long = 10_000) = compose.waitUntil(ms) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }
    /**
     * onNodeWithText needs exactly one match, so a partial label that appears twice fails here.
     * The Yandex link below uses an index for that reason.
     */
    private fun tap(text: String) = compose.onNodeWithText(text, substring = true).performScrollTo().performClick()
    /**
     * Pairs the label with an editable node, so a plain text carrying the same words is not
     * picked.
     */
    private fun field(label: String) = compose.onNode(hasText(label) and hasSetTextAction())

    /** Launches signed in and opens the profile tab, then [pill] when given. */
    private fun open(pill: String? = null) {
        TestApp.signIn()
        TestApp.launch()
        // Clicks the first «Профиль» match, since the label can appear more than once. «Данные
        // рождения» then marks the profile as loaded before any pill is tapped.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Профиль").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithText("Профиль")[0].performClick()
        seen("Данные рождения")
        pill?.let { tap(it) }
    }

    @Test
    fun profileTabShowsBirthDataAndItsLinks() {
        open()
        seen("GarvoVia Плюс")
        tap("Изменить")
        seen("Сохранить")
        tap("Настройки")
        seen("Блок года на главной")
    }

    @Test
    fun passwordAndEmailChange() {
        open("Аккаунт")
        seen("Сменить пароль")
        tap("Сменить пароль")
        field("Текущий пароль").performTextInput("secret123")
        field("Новый пароль").performTextInput("secret456")
        // The same label both opens the form and submits it. Because tap needs a single match,
        // opening the form must leave only one «Сменить пароль» node.
        tap("Сменить пароль")
        seen("Пароль изменён. На других устройствах нужно войти заново.")
        tap("Изменить email")
        // nanoTime gives each run a fresh address, so the error comes from the wrong password and
        // not from an address already taken.
        field("Новый email").performTextInput("new${System.nanoTime()}@mail.example")
        field("Текущий пароль").performTextInput("wrong-one")
        tap("Сохранить")
        seen("Неверный пароль")
    }

    @Test
    fun deletedAccountLandsOnTheRestoreScreen() {
        open("Аккаунт")
        tap("Удалить аккаунт и все данные")
        seen("7 дней аккаунт можно будет восстановить")
        // An exact match on «Удалить», so the longer «Удалить аккаунт и все данные» button is not
        // matched.
        compose.onNodeWithText("Удалить").performClick()
        seen("Аккаунт удалён")
    }

    @Test
    fun settingsYearBlockCacheAndAbout() {
        val app = TestApp.signIn()
        TestApp.launch()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Профиль").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithText("Профиль")[0].performClick()
        tap("Настройки")
        tap("Блок года на главной")
        // Waits until the session's user reports hideYear, so the toggle has gone through before
        // the cache is cleared.
        compose.waitUntil(5_000) { app.session.me.value?.user?.home?.hideYear == true }
        seen("Сохранено на телефоне:")
        tap("Очистить кэш")
        compose.onAllNodesWithText("Настройки")[0].assertExists()
        // Clearing the cache leaves the user's saved setting as it was.
        app.session.me.value!!.let { assertEquals(true, it.user!!.home.hideYear) }
    }

    @Test
    fun aboutChecksForAnUpdateAndItsAddressNeedsNoMailApp() {
        open("О приложении")
        seen("GarvoVia 1.0.169")
        tap("Проверить обновление")
        seen("Это последняя версия.")
        // No app here answers mailto: the tap opens nothing and the screen stays.
        shadowOf(TestApp.app).checkActivities(true)
        tap("support@mail.example")
        seen("Обратная связь")
    }

    @Test
    fun zoneChosenByHandThenTakenFromTheDevice() {
        open("Аккаунт")
        tap("Выбрать вручную")
        // Lower-case partial input must still find Asia/Tokyo among the suggestions.
        field("Часовой пояс").performTextInput("asia/tok")
        tap("Asia/Tokyo")
        seen("Часовой пояс: Asia/Tokyo")
        seen("Выбран вручную.")
        assertEquals(true, TestApp.app.session.me.value!!.user!!.tzManual)
        tap("Брать с устройства")
        seen("Берётся с устройства.")
        TestApp.app.session.me.value!!.user!!.let {
            // Switching back takes the device's default zone id.
            assertEquals(TimeZone.getDefault().id, it.tz)
            assertEquals(false, it.tzManual)
        }
    }

    /** The next ACTION_VIEW the app started (browser, Telegram). */
    private fun opened(): Uri {
        var found: Intent? = null
        compose.waitUntil(10_000) {
            // generateSequence drains the recorded starts until one is ACTION_VIEW or the queue is
            // empty. Starts that are skipped are consumed and will not be seen again.
            found = generateSequence { shadowOf(TestApp.app).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }
            found != null
        }
        return found!!.data!!
    }

    @Test
    fun yandexLinkedThroughTheBrowserThenUnlinkedAndTelegramOpensTheBot() {
        TestApp.signIn()
        val scenario = TestApp.launch()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Профиль").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithText("Профиль")[0].performClick()
        tap("Аккаунт")
        seen("Яндекс ID")
        // Yandex: the stand-in's one VK account may already be signed in by another test.
        compose.onAllNodesWithText("Привязать")[1].performScrollTo().performClick()
        val page = opened()
        assertEquals("/auth/yandex/app", page.path)
        // Both query parameters must be present and non-empty; a missing one fails on the !!.
        assertTrue(page.getQueryParameter("challenge")!!.isNotEmpty() && page.getQueryParameter("ticket")!!.isNotEmpty())
        // The browser: the provider page redirects to the app's return link.
        val http = URL(page.toString()).openConnection() as HttpURLConnection
        // Turning redirects off lets the test read the 302 and its Location instead of following
        // it.
        http.instanceFollowRedirects = false
        assertEquals(302, http.responseCode)
        val back = http.getHeaderField("Location")
        assertEquals("com.garvovia.app:/auth?linked=1", back)
        scenario.onActivity {
            // Hands the return link to the running activity as a new intent, the way a browser
            // returning to the app would.
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, Intent(Intent.ACTION_VIEW, Uri.parse(back)))
        }
        compose.waitUntil(10_000) { TestApp.app.session.me.value?.user?.links?.get("yandex") == true }
        seen("Отвязать")
        tap("Отвязать")
        seen("Яндекс ID отвязан")
        // Written as != true so that either false or a missing "yandex" key passes.
        assertTrue(TestApp.app.session.me.value!!.user!!.links["yandex"] != true)
        tap("Привязать Telegram")
        // The Telegram link opens the server's /stub/telegram page with a link parameter.
        assertTrue(opened().toString().startsWith(TestApp.server.url + "/stub/telegram?link="))
        seen("В Telegram нажми «Запустить»")
    }
}
