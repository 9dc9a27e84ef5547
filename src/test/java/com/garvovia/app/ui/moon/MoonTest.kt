/*
 * Covers the moon calendar: opening a day through a route with a date query, switching days from
 * the week strip, and the daily horoscope tile with and without Plus. It uses its own shown
 * helper, which waits for a substring. The Plus test buys a month through the API, marks the order
 * paid on the server and refreshes the session before launching.
 */
package com.garvovia.app.ui.moon

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garvovia.app.TestApp
import com.garvovia.app.data.str
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MoonTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun shown(text: String, ms: Long = 10_000) =
        compose.waitUntil(ms) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun theLinkOpensTheChosenDayAndTheWeekSwitchesIt() {
        TestApp.signIn()
        // The date query selects the day, which appears both as a dated line and as a capitalised
        // weekday heading.
        TestApp.launch("/moon?date=2026-03-05")
        shown("2026-03-05:")
        shown("ЧЕТВЕРГ, 5 МАРТА")
        // Taps the next day number in the week strip, and the dated line follows it.
        compose.onNodeWithText("6").performClick()
        shown("2026-03-06:")
        compose.onNodeWithText("Подробнее").performScrollTo().performClick()
        shown("ПОКРОВИТЕЛЬ ДНЯ")
    }

    @Test
    fun horoscopeWithoutPlusStaysLocked() {
        TestApp.signIn()
        TestApp.launch("/moon")
        shown("Гороскоп на день")
        compose.onNodeWithText("Гороскоп на день").performScrollTo().performClick()
        shown("Открыть полностью")
    }

    @Test
    fun withPlusTheFeedTileOpensTheHoroscope() {
        val app = TestApp.signIn()
        runBlocking {
            // The order is created through the API, then marked paid by its id and the session
            // refreshed, so the feed shows Plus content.
            val order = app.api.post("/api/plus/subscribe", buildJsonObject { put("plan", JsonPrimitive("month")) })
            TestApp.server.markPaid(order.str("orderId")!!)
            app.session.refresh()
        }
        // Launched with no route, so the main feed opens and its «Фокус дня» tile leads to the
        // horoscope.
        TestApp.launch()
        shown("Фокус дня:")
        compose.onNodeWithText("Фокус дня:", substring = true).performScrollTo().performClick()
        shown("Гороскоп на ")
    }
}
