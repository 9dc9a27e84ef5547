/*
 * These tests cover astrology (natal, synastry, solar, today's sky) and Human Design by filling
 * their forms the way a user does. One test opens reports created beforehand through the API by
 * their deep links. has and waitFor match by substring, and waitFor waits up to 15 s. node and
 * click take the i-th match after scrolling to it, and field takes the i-th editable node whose
 * label contains the text. Pay sheets are opened but never paid, so reports stay locked. The last
 * test checks BirthState's validation directly, without any screen.
 */
package com.garvovia.app.ui.tools

import androidx.compose.ui.test.SemanticsNodeInteraction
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
import com.garvovia.app.ui.components.BirthState
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Astrology (natal, synastry, solar, sky) and Human Design, reached by their links as a user does. */
@RunWith(AndroidJUnit4::class)
class AstrologyTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun has(t: String) = compose.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(t: String) = compose.waitUntil(15_000) { has(t) }
    private fun node(t: String, i: Int = 0) = compose.onAllNodesWithText(t, substring = true)[i].performScrollTo()
    private fun click(t: String, i: Int = 0) { node(t, i).performClick() }
    /**
     * The label matches by substring, so with two people on screen, index 1 is the second person's
     * field.
     */
    private fun field(label: String, i: Int = 0): SemanticsNodeInteraction =
        compose.onAllNodes(hasSetTextAction() and hasText(label, substring = true))[i].performScrollTo()

    /** Signs in (born 15.03.1990 in Moscow, time unknown) and opens [path]. */
    private fun open(path: String, title: String) {
        TestApp.signIn()
        TestApp.launch(path)
        waitFor(title)
    }

    private fun post(path: String, body: kotlinx.serialization.json.JsonObject) =
        runBlocking { TestApp.app.api.post(path, body) }["id"]!!.jsonPrimitive.content

    /**
     * A second birth record with a set time and a city id, reused as the body of every report
     * created through the API.
     */
    private val birth = buildJsonObject { put("name", "Ира"); put("birthDate", "01.02.1991"); put("birthTime", "10:30"); put("cityId", 2) }

    @Test
    fun natalChartIsLockedUntilPaid() {
        open("/astrology", "Астрология")
        waitFor("Небо сегодня")
        click("Построить карту")
        // The chart is built with the timezone of the user's stored city.
        waitFor("Часовой пояс Europe/Moscow")
        assertTrue(has("Планета"))
        // Locked: the unlock panel instead of the PDF, and the pay sheet behind its button.
        waitFor("Полный разбор карты")
        assertFalse(has("Скачать книгу-разбор о себе в PDF"))
        // Index 0 is the unlock panel's price button; the sheet it opens has a second «Открыть — »
        // button at index 1.
        click("Открыть — ")
        waitFor("Принимаю условия оферты")
        click("Принимаю условия оферты")
        // The receipt email comes from the profile; the sheet's own button pays.
        click("Открыть — ", 1)
        waitFor("Оплата открылась в браузере")
        // Paying must create an order on the server even though it is never paid.
        assertTrue(TestApp.server.orders().isNotEmpty())
        click("Закрыть")
        // The order stays unpaid, so the report stays locked.
        compose.waitUntil(5_000) { !has("Оплата открылась в браузере") }
        assertTrue(has("Полный разбор карты"))
        assertFalse(has("Скачать книгу-разбор о себе в PDF"))
    }

    @Test
    fun serverErrorShowsOnTheForm() {
        open("/astrology", "Построить карту")
        // Eight digits pass the form's own check; the server rejects 31 February.
        field("Дата рождения").performTextClearance()
        field("Дата рождения").performTextInput("31021990")
        click("Построить карту")
        waitFor("Проверь дату рождения")
        // No chart is shown after the rejection.
        assertFalse(has("Часовой пояс"))
    }

    @Test
    fun synastryOfTwoPeople() {
        open("/astrology", "Астрология")
        click("Совместимость")
        waitFor("Второй человек")
        // The second person: a date, a time and a manual UTC offset.
        field("Дата рождения", 1).performTextInput("01021991")
        field("Время рождения").performTextInput("1030")
        // Index 1 is the second person's «no city» switch, which reveals the UTC offset field.
        click("Нет города в списке", 1)
        field("Смещение от UTC").performTextInput("3")
        click("Рассчитать совместимость")
        waitFor("Совместимость карт")
        assertTrue(has("Анна и Партнёр 2"))
        waitFor("Полный разбор совместимости")
        click("Открыть — ")
        waitFor("Принимаю условия оферты")
    }

    @Test
    fun solarReturnAndItsCityChecks() {
        open("/astrology", "Астрология")
        click("Соляр")
        waitFor("Какой год")
        field("Время рождения").performTextInput("1030")
        // Typed without a pick from the list.
        field("Где встретишь").performTextInput("Атлантида")
        click("Построить соляр")
        // A city typed but not picked from the suggestions is rejected.
        waitFor("Выбери из списка подсказок город, где встретишь день рождения")
        // A manual offset instead of a birth city: houses need the city.
        field("Где встретишь").performTextClearance()
        field("Город рождения").performTextClearance()
        click("Нет города в списке")
        field("Смещение от UTC").performTextInput("3")
        click("Построить соляр")
        // With a manual offset, the solar return refuses to build, because houses need a listed
        // birth city.
        waitFor("Для соляра нужен город рождения из списка")
        click("Взять часовой пояс города")
        field("Город рождения").performTextInput("Моск")
        // Waits for the suggestion list before picking Москва.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Москва").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithText("Москва")[0].performScrollTo().performClick()
        click("Построить соляр")
        waitFor("Солнце возвращается в свой градус")
        waitFor("Полный разбор года")
    }

    @Test
    fun reportsOpenByTheirIdsFromLinks() {
        TestApp.signIn()
        val c = post("/api/astrology", birth)
        val p = post("/api/astrology/pair", buildJsonObject { put("people", buildJsonArray { add(birth); add(birth) }) })
        // Copies every field of the birth record and adds the year.
        val s = post("/api/astrology/solar", buildJsonObject { birth.forEach { (k, v) -> put(k, v) }; put("year", JsonPrimitive(2025)) })
        val h = post("/api/human-design", birth)
        listOf("/astrology?c=$c" to "Часовой пояс", "/astrology?p=$p" to "Ира и Ира",
            "/astrology?s=$s" to "Ира: год с дня рождения 2025", "/human-design?c=$h" to "Дизайн — бессознательное").forEach { (link, text) ->
            TestApp.launch(link).use { waitFor(text) }
        }
    }

    @Test
    fun humanDesignChartWithLegendAndPaywall() {
        open("/human-design", "Дизайн Человека")
        click("Рассчитать карту")
        waitFor("Внутренний авторитет")
        assertTrue(has("Дизайн — бессознательное") && has("Личность — сознательное") && has("▲ экзальтация"))
        waitFor("Откроется весь разбор")
        click("Открыть — ")
        waitFor("Принимаю условия оферты")
    }

    @Test
    fun birthStateChecks() {
        // Starts from a filled BirthState, applies setup, runs validate and returns the field and
        // message. The base state is not valid as is, because its city is only typed and never
        // picked.
        fun err(setup: BirthState.() -> Unit, requireName: Boolean = true) =
            BirthState().apply { name = "Анна"; dateDigits = "15031990"; timeDigits = "1200"; cityQuery = "Москва"; setup() }
                .let { it.validate(requireName); it.errorField to it.error }
        assertEquals("name" to "Напиши имя", err({ name = "" }))
        // With requireName false, the empty name is skipped and the 4-digit date is reported.
        assertEquals("date" to "Введи дату рождения в формате ДД.ММ.ГГГГ", err({ name = ""; dateDigits = "1503" }, requireName = false))
        assertEquals("time", err({ timeDigits = "12" }).first)
        // An unknown time with a manual offset passes even though the offset uses a comma, and no
        // picked city is needed.
        assertEquals(null, err({ timeDigits = ""; timeUnknown = true; manual = true; offset = "3,5" }).first)
        // A non-numeric offset gets its own message.
        assertEquals("Укажи смещение от UTC, например 3 или -5", err({ manual = true; offset = "UTC" }).second)
        // The unchanged base state fails on the city, since nothing was picked from the list.
        assertEquals("Выбери город из списка подсказок", err({}).second)
        assertEquals("Укажи город рождения", err({ cityQuery = "" }).second)
    }
}
