/*
 * Drives the sign-in flows end to end against the server held by TestApp. A test prepares the
 * server or session, launches the app, waits for texts, types into fields found by their label and
 * presses buttons found by their text. shown polls for a substring until a timeout, so screens
 * that wait on the network are awaited rather than slept on. Emails carry System.nanoTime so users
 * created on the shared server don't clash between tests.
 */
package com.garvovia.app.ui.auth

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garvovia.app.TestApp
import com.garvovia.app.data.ApiError
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SignInTest {
    /**
     * The empty rule launches nothing itself. TestApp.launch opens the screen, and the rule only
     * finds and drives its nodes.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Fails the test with a timeout if no node contains text within ms, which is ten seconds by
     * default.
     */
    private fun shown(text: String, ms: Long = 10_000) =
        compose.waitUntil(ms) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Picks the editable node whose text matches label and scrolls to it first. performTextInput
     * adds to whatever the field already holds.
     */
    private fun type(label: String, value: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).performScrollTo().performTextInput(value)

    private fun press(text: String) {
        val node = compose.onNode(hasText(text) and hasClickAction())
        // Scrolling throws when the node has no scrollable parent, so the error is ignored and the
        // click still goes ahead.
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    @Test
    fun firstLaunchPicksEnglishAndTheStartTurnsEnglish() {
        // Points the API at the server directly, without TestApp.connect, and the first screen
        // then offers a language choice.
        TestApp.app.api.baseUrl = TestApp.server.url
        TestApp.launch()
        shown("English")
        compose.onAllNodesWithText("English")[0].performClick()
        shown("Forgot password?")
        shown("or sign in with")
        // Signed in, the main screen's tab bar and its own texts read in English.
        val email = "en${System.nanoTime()}@mail.example"
        TestApp.server.createUser(email, "secret123")
        // Logs in through the session rather than the form, and the open screen follows the
        // session to the main screen.
        runBlocking { TestApp.app.session.login(email, "secret123") }
        shown("Spread of the day")
        listOf("Today", "Readings", "Harmony", "Profile").forEach { shown(it) }
        assertTrue(listOf("Сегодня", "Разборы", "Гармония", "Профиль").all { compose.onAllNodesWithText(it).fetchSemanticsNodes().isEmpty() })
    }

    @Test
    fun wrongPasswordShowsTheServersMessageThenTheRightOneSignsIn() {
        val email = "login${System.nanoTime()}@mail.example"
        TestApp.connect()
        TestApp.server.createUser(email, "secret123")
        TestApp.launch()
        shown("Забыли пароль?")
        type("Email", email); type("Пароль", "wrong-one")
        press("Войти")
        shown("Неверный пароль")
        // Cleared first, because text input would otherwise append to the wrong password.
        compose.onNode(hasSetTextAction() and hasText("Пароль")).let {
            it.performTextClearance(); it.performTextInput("secret123")
        }
        press("Войти")
        shown("Расклад дня")
    }

    @Test
    fun registerWithoutANameShowsItsCheckAndSendsNothing() {
        val email = "reg${System.nanoTime()}@mail.example"
        val app = TestApp.connect()
        TestApp.launch()
        shown("Регистрация")
        press("Регистрация")
        type("Email", email); type("Пароль", "secret123")
        press("Зарегистрироваться")
        shown("Напиши имя")
        // Logging in with the same email shows the server has no such account, so the blocked form
        // sent nothing.
        val e = runCatching { runBlocking { app.session.login(email, "secret123") } }.exceptionOrNull()
        assertTrue(e is ApiError)
        assertEquals("Нет аккаунта с таким email", e!!.message)
    }

    @Test
    fun loadFailedRetriesAndLoadsAgain() {
        val app = TestApp.connect()
        // The first load is made to fail by pointing the API elsewhere. The URL is restored before
        // the retry so that the retry reaches the server.
        app.api.baseUrl = "http://127.0.0.1:9"
        TestApp.launch()
        shown("Нет связи с сервером")
        app.api.baseUrl = TestApp.server.url
        compose.onNode(hasText("Попробовать ещё раз") and hasClickAction()).performClick()
        shown("Забыли пароль?")
    }

    @Test
    fun aDeletedAccountIsRestored() {
        val app = TestApp.signIn()
        // Deletes the account and refreshes the session before launch, so the app opens on the
        // deleted state.
        runBlocking { app.api.post("/api/delete"); app.session.refresh() }
        TestApp.launch()
        shown("Аккаунт удалён")
        press("Восстановить аккаунт")
        shown("Расклад дня")
    }

    @Test
    fun forgottenPasswordIsResetByTheMailedCode() {
        val email = "forgot${System.nanoTime()}@mail.example"
        TestApp.connect()
        TestApp.server.createUser(email, "secret123")
        TestApp.launch()
        shown("Забыли пароль?")
        press("Забыли пароль?")
        type("Email", email)
        press("Отправить письмо")
        shown("Код — в письме на")
        val mail = java.net.URL(TestApp.server.url + "/stub/mail?email=" + email).readText()
        // Reads the mail the server recorded for this email. The six-digit group is the code, and
        // !! fails the test if it is missing.
        val code = Regex("""Код для сброса пароля: (\d{6})""").find(mail)!!.groupValues[1]
        type("Код из письма", code); type("Новый пароль", "newsecret1")
        press("Сохранить и войти")
        shown("Расклад дня")
    }
}
