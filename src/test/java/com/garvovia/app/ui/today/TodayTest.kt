/*
 * These tests cover the home feed and the energy-of-the-day screen. The feed test waits for the
 * day's blocks, hides the year block and checks that the session's user now has hideYear set. The
 * energy test replaces the activity's content with EnergyScreen directly, goes through the
 * subscription sheet and checks that the server got the subscribe POST. It then checks that, with
 * the order left unpaid, the day stays locked.
 */
package com.garvovia.app.ui.today

import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.navigation.compose.rememberNavController
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garvovia.app.TestApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class TodayTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Substring match, polled for up to 10 s by default.
     */
    private fun shown(text: String, ms: Long = 10_000) =
        compose.waitUntil(ms) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun feedShowsTheDayAndHidingTheYearTakesItOff() {
        val app = TestApp.signIn()
        TestApp.launch()
        shown("Открыть календарь и гороскоп")
        shown("Расклад дня"); shown("Практика дня"); shown("Матрица судьбы")
        compose.onNodeWithText("Скрыть").performScrollTo().performClick()
        // Hiding removes the year block together with its own «Скрыть» button.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Скрыть").fetchSemanticsNodes().isEmpty() }
        assertEquals(true, app.session.me.value?.user?.home?.hideYear)
    }

    /** Nothing in the app leads to the energy screen: it is shown by itself. */
    @Test
    fun energyOfTheDayShowsTheServersTextAndItsSubscriptionStaysUnpaid() {
        val app = TestApp.signIn()
        // Passes the session's current user with !!, so the user must already be loaded here; the
        // test signs in before launching.
        TestApp.launch().onActivity { it.setContent { EnergyScreen(app.session.me.value!!, rememberNavController()) } }
        shown("Анна, сегодня число дня")
        shown("Бесплатный период закончился")
        compose.onNodeWithText("Оформить подписку — 299 ₽").performScrollTo().performClick()
        shown("Подписка начнётся сразу после оплаты.")
        // The offer terms must be accepted before the pay button is pressed.
        compose.onNodeWithText("Принимаю условия оферты", substring = true).performScrollTo().performClick()
        compose.onNodeWithText("Оплатить —", substring = true).performScrollTo().performClick()
        shown("Оплата открылась в браузере")
        assertTrue(TestApp.server.requests().any { it.startsWith("POST /api/energy/subscribe") })
        // The order stays unpaid: the day stays locked.
        Thread.sleep(3_500)
        compose.waitForIdle()
        shown("Бесплатный период закончился")
    }
}
