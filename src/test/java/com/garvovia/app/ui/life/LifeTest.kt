/*
 * Holds shared test helpers along with the Plus-gated reading tests. shown and tap extend
 * ComposeTestRule and are reused by the diary and dreams tests. subscribePlus and
 * signInWithoutBirth set up server-side state before a screen is launched. Sign-in must come
 * before subscribePlus, because the purchase uses the current session. Each test opens a gated
 * screen by route and checks its locked, unlocked or missing-birth-data state.
 */
package com.garvovia.app.ui.life

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garvovia.app.TestApp
import com.garvovia.app.data.str
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Waits until a node with [text] (or containing it) is on screen. */
internal fun ComposeTestRule.shown(text: String, ms: Long = 10_000) =
    waitUntil(ms) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

/**
 * onNodeWithText needs exactly one node with exactly this text. It scrolls before clicking so that
 * nodes below the fold can be reached.
 */
internal fun ComposeTestRule.tap(text: String) = onNodeWithText(text).performScrollTo().performClick()

/** The signed-in user buys a month of Plus and the test (only it may) marks the order paid. */
internal fun subscribePlus() = runBlocking {
    // The order is created unpaid, and its id is read from the JSON reply.
    val order = TestApp.app.api.post("/api/plus/subscribe", buildJsonObject { put("plan", "month"); put("offerAccepted", true) })
    // !! fails the test if the reply carries no orderId.
    TestApp.server.markPaid(order.str("orderId")!!)
    // Refreshed so the session holds the Plus state before any screen is launched.
    TestApp.app.session.refresh()
}

/** A new user with no birth data, signed in. */
internal fun signInWithoutBirth() {
    val email = "nobirth${System.nanoTime()}@mail.example"
    TestApp.connect()
    TestApp.server.createUser(email, "secret123", birthDate = "")
    // Logs in through the session, so callers can launch a screen straight away.
    runBlocking { TestApp.app.session.login(email, "secret123") }
}

@RunWith(AndroidJUnit4::class)
class LifeTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun careerReadingIsComposedWithPlus() {
        TestApp.signIn(); subscribePlus()
        TestApp.launch("/career")
        compose.shown("Составить мой разбор")
        compose.tap("Составить мой разбор")
        compose.shown("текст-заглушка про карьеру")
    }

    @Test
    fun withoutPlusTheReadingIsLocked() {
        TestApp.signIn()
        TestApp.launch("/career")
        compose.shown("«Карьерный компас» входит в GarvoVia Плюс.")
        assert(compose.onAllNodesWithText("Составить мой разбор").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun loveReadingWithoutBirthDataAsksForIt() {
        signInWithoutBirth(); subscribePlus()
        TestApp.launch("/second-half")
        compose.shown("Вторая половинка")
        compose.shown("Добавить данные рождения")
    }

    @Test
    fun astrocartographyShowsThemesAndCitiesWithPlus() {
        TestApp.signIn(); subscribePlus()
        TestApp.launch("/astrocartography")
        compose.shown("Ближайшие тебе места:")
        compose.shown("Любовь")
        // A fragment of a city row showing its distance.
        compose.shown(" км · ")
    }

    @Test
    fun astrocartographyIsLockedWithoutPlusAndNeedsBirthData() {
        TestApp.signIn()
        val first = TestApp.launch("/astrocartography")
        compose.shown("«Астрокартография» входит в GarvoVia Плюс.")
        // Closed before the second launch so that only the new screen's texts are matched.
        first.close()
        // Replaces the signed-in user with one who has no birth data.
        signInWithoutBirth()
        TestApp.launch("/astrocartography")
        compose.shown("Для карты нужны дата, время и место рождения.")
    }
}
