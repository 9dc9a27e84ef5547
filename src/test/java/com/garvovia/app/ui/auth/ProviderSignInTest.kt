/*
 * UI tests of sign-in through outside providers and of the dialogs that follow. The app opens
 * links with ACTION_VIEW intents, which Robolectric records and opened reads back. deliver passes
 * return links to the running activity through onNewIntent, as the system does for a singleTask
 * activity. Stub pages on the test server play the providers: fetching the Telegram link confirms
 * the login, the VK page redirects to the app's auth link with a code, and the mail page shows the
 * confirmation code.
 */
package com.garvovia.app.ui.auth

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import com.garvovia.app.MainActivity
import com.garvovia.app.TestApp
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

@RunWith(AndroidJUnit4::class)
class ProviderSignInTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Matches substrings and counts every matching node, so it serves both for waiting for text to
     * appear or go and for telling one copy from two.
     */
    private fun count(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size
    private fun shown(text: String, ms: Long = 10_000) = compose.waitUntil(ms) { count(text) > 0 }
    private fun gone(text: String) = compose.waitUntil(10_000) { count(text) == 0 }

    /**
     * The field is found by its label. The scroll is wrapped in runCatching because it fails when
     * the node is not in a scrollable container. Clearing first makes retyping replace the old
     * value.
     */
    private fun type(label: String, value: String) = compose.onNode(hasSetTextAction() and hasText(label)).let {
        runCatching { it.performScrollTo() }; it.performTextClearance(); it.performTextInput(value)
    }

    private fun press(text: String) {
        val node = compose.onNode(hasText(text) and hasClickAction())
        // Scrolled for the same reason as in type, so buttons below the fold can still be clicked.
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    /** The link the app opened in the browser (or Telegram), as Robolectric recorded it. */
    private fun opened(): Uri {
        var intent: Intent? = null
        // Each call removes one recorded start, so the loop waits until the app has opened
        // something.
        compose.waitUntil(10_000) { intent = shadowOf(TestApp.app).nextStartedActivity; intent != null }
        assertEquals(Intent.ACTION_VIEW, intent!!.action)
        return intent!!.data!!
    }

    /** The system handing a link of the app to the running (singleTask) MainActivity. */
    private fun deliver(scenario: ActivityScenario<MainActivity>, link: String) = scenario.onActivity {
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, Intent(Intent.ACTION_VIEW, Uri.parse(link)))
    }

    @Test
    fun telegramSignInThenTheGenderAndEmailDialogs() {
        val app = TestApp.connect()
        TestApp.launch()
        shown("Telegram")
        press("Telegram")
        shown("Вход через Telegram")
        // The user opens the bot and confirms; the app's status polling then signs in.
        val bot = opened().toString()
        assertTrue(bot.startsWith(TestApp.server.url + "/stub/telegram?token="))
        // Fetching the bot link acts as the user confirming. The app only learns of it through its
        // polling, hence the longer wait for the main screen.
        assertTrue(URL(bot).readText().contains("Вход подтверждён"))
        shown("Сегодня", 15_000)

        // A Telegram user has no gender yet: the dialog insists on one.
        shown("Он нужен, чтобы разборы")
        press("Сохранить")
        // Saving with no gender shows "Укажи пол" a second time as the check message; waiting for
        // two copies tells that apart from the title alone.
        compose.waitUntil(5_000) { count("Укажи пол") == 2 } // the title and the check
        press("Женский")
        press("Сохранить")
        gone("Он нужен, чтобы разборы")
        assertEquals("f", app.session.me.value!!.user!!.gender)

        // Nor an email: the email dialog follows and saves the address with a new password.
        val email = "tg${System.nanoTime()}@mail.example"
        shown("Почта и пароль")
        // The second password differs on purpose, so the mismatch check shows first.
        type("Email", email); type("Пароль", "secret123"); type("Пароль ещё раз", "secret124")
        press("Прислать код на почту")
        shown("Пароли не совпадают")
        type("Пароль ещё раз", "secret123")
        press("Прислать код на почту")
        gone("Почта и пароль")
        assertEquals(email, app.session.me.value!!.user!!.email)
    }

    @Test
    fun vkSignInReturnsThroughTheAppLinkAndACancelIsShown() {
        TestApp.connect()
        val scenario = TestApp.launch()
        shown("VK ID")
        // A cancel link is shown even when it arrives with no sign-in started.
        deliver(scenario, "com.garvovia.app:/auth?error=cancel")
        shown("Вход отменён")

        press("VK ID")
        val page = opened()
        assertEquals("/auth/vk/app", page.path)
        assertEquals(43, page.getQueryParameter("challenge")!!.length)
        // The browser: the provider's page answers with a redirect to the app's return link.
        val http = URL(page.toString()).openConnection() as HttpURLConnection
        // Redirects are turned off so the test can read the Location header, which points at the
        // app's own link scheme and not at an HTTP page.
        http.instanceFollowRedirects = false
        assertEquals(302, http.responseCode)
        val back = http.getHeaderField("Location")
        assertTrue(back.startsWith("com.garvovia.app:/auth?code="))
        deliver(scenario, back)
        shown("Сегодня")
        assertEquals("vk", TestApp.app.session.me.value!!.user!!.provider)
    }

    @Test
    fun aChangedEmailIsConfirmedByTheMailedCode() {
        val email = "new${System.nanoTime()}@mail.example"
        val app = TestApp.signIn()
        runBlocking {
            // Changing the email with the current password leaves the address unconfirmed; the
            // refresh loads that into session.me, so the confirm dialog shows at launch.
            app.api.post("/api/me/email", buildJsonObject { put("email", email); put("current", "secret123") })
            app.session.refresh()
        }
        TestApp.launch()
        shown("Подтверди почту")
        type("Код из письма", "123")
        press("Подтвердить")
        // A three-digit code is rejected with the six-digit message.
        shown("Введи шесть цифр из письма")
        press("Отправить код ещё раз")
        shown("Новый код — в письме на $email")
        val mail = URL(TestApp.server.url + "/stub/mail?email=" + email).readText()
        // Takes the six digits from the first matching line on the stub mail page.
        val code = Regex("""Код подтверждения для \S+: (\d{6})""").find(mail)!!.groupValues[1]
        type("Код из письма", code)
        press("Подтвердить")
        gone("Подтверди почту")
        assertEquals(email, app.session.me.value!!.user!!.email)
    }

    @Test
    fun returnLinksWithAnotherPathAreLeftForTheMainScreen() {
        TestApp.signIn()
        val scenario = TestApp.launch()
        shown("Сегодня")
        deliver(scenario, "com.garvovia.app:/pay?order=1")
        // left starts as Uri.EMPTY so the wait cannot end before onActivity has read returns. Null
        // means the pay link was not kept as a sign-in return; it was left for the main screen.
        compose.waitUntil(5_000) { var left: Uri? = Uri.EMPTY; scenario.onActivity { left = it.returns.value }; left == null }
        deliver(scenario, "com.garvovia.app:/open?path=/moon")
        // An open link with a path navigates the main screen there; this one shows the moon
        // calendar.
        shown("Лунный календарь")
    }
}
