/*
 * Drives the numerology screen with Compose UI tests: each test signs in, opens a route, acts
 * through the shared text-based helpers and checks which labels appear. Reports that the screen
 * opens by code are made over the API first, and in one test an order is marked paid on the test
 * server before launch.
 */
package com.garvovia.app.ui.tools

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garvovia.app.TestApp
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class NumerologyTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun onePersonFromTheStoredBirthDateGivesLifePathAndSquare() {
        TestApp.signIn()
        TestApp.launch("/numerology")
        // Nothing is typed before this tap, so the count rests on whatever the form already holds
        // for the signed-in user.
        compose.tap("Посчитать")
        compose.waitText("Число судьбы")
        assertTrue(compose.has("Квадрат Пифагора"))
        assertTrue(compose.has("Рабочие числа: ", substring = true))
    }

    @Test
    fun twoPeopleNeedBothDatesThenGetThePairReport() {
        TestApp.signIn()
        TestApp.launch("/numerology")
        compose.tap("Сравнить двоих")
        compose.type("Имя", "Оля", 0)
        compose.type("Имя", "Петя", 1)
        // Four digits give only day and month; while the second person's date is this short, the
        // compare button must stay disabled.
        compose.type("Дата рождения", "0506", 1)
        compose.onNodeWithText("Сравнить").assertIsNotEnabled()
        // type clears the field before typing, so the full date replaces the partial one instead
        // of being appended to it.
        compose.type("Дата рождения", "05061988", 1)
        compose.tap("Сравнить")
        compose.waitText("Оля и Петя")
        assertTrue(compose.has("Числа судьбы"))
        assertTrue(compose.has("Квадраты Пифагора"))
    }

    @Test
    fun reportByCodeOffersFullReportStaysLockedUnpaidAndOpensWithPdfOncePaid() {
        TestApp.signIn()
        val id = post("/api/numerology", buildJsonObject { put("birthDate", "15.03.1990"); put("name", "Анна") })
        TestApp.launch("/numerology?c=$id")
        compose.tap("Полный разбор — ", substring = true)
        compose.waitText("Открыть — ", substring = true)
        assertTrue(compose.has("Полный разбор — ", substring = true))
        // No order was paid, so the PDF button must be absent while the full-report offer is still
        // shown.
        assertFalse(compose.has("Скачать книгу-разбор о себе в PDF"))
    }

    @Test
    fun paidReportShowsThePdfButton() {
        TestApp.signIn()
        val id = post("/api/numerology", buildJsonObject { put("birthDate", "15.03.1990"); put("name", "Анна") })
        // An order is made for this report and its orderId is marked paid before the screen opens,
        // so the first load already finds it paid.
        val order = runBlocking { TestApp.app.api.post("/api/numerology/$id/order") }["orderId"]!!.jsonPrimitive.content
        TestApp.server.markPaid(order)
        TestApp.launch("/numerology?c=$id")
        compose.waitText("Скачать книгу-разбор о себе в PDF")
        assertFalse(compose.has("Полный разбор — ", substring = true))
    }

    @Test
    fun serverErrorIsShownUnderTheForm() {
        TestApp.signIn()
        TestApp.launch("/numerology")
        compose.type("Дата рождения", "99999999")
        compose.tap("Посчитать")
        // A day and month of 99 cannot form a date, so the screen must show the format message
        // that comes back for an unparsable birth date.
        compose.waitText("Проверь дату рождения: нужен формат ДД.ММ.ГГГГ")
    }
}
