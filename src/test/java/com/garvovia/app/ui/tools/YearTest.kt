/*
 * Tests the year page of the matrix. A signed-in user gets the year energy and then sees the year
 * book stay locked behind payment. A user created without a gender is stopped first by a short
 * date and then by the gender request.
 */
package com.garvovia.app.ui.tools

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garvovia.app.TestApp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class YearTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun yearEnergyThenTheYearBookStaysClosedWhileUnpaid() {
        TestApp.signIn()
        TestApp.launch("/matrix/2026")
        compose.tap("Рассчитать мой год")
        compose.waitText("Другая дата")
        assertTrue(compose.has("Сохранить карточку"))
        compose.tap("Получить полный разбор года")
        compose.tap("Открыть весь разбор")
        compose.waitText("Открыть — ", substring = true)
        assertTrue(compose.has("Открыть весь разбор"))
    }

    @Test
    fun shortDateAndMissingGenderAreAsked() {
        TestApp.connect()
        // nanoTime makes the email unique, so repeated runs never hit an already registered
        // account.
        val email = "nog${System.nanoTime()}@mail.example"
        TestApp.server.createUser(email, "secret123", gender = "")
        runBlocking { TestApp.app.session.login(email, "secret123") }
        TestApp.launch("/matrix/2026")
        // Four digits are not a full date, so the format message must appear before any count.
        compose.type("Дата рождения", "1503")
        compose.tap("Рассчитать мой год")
        compose.waitText("Введи дату рождения в формате ДД.ММ.ГГГГ")
        compose.type("Дата рождения", "15031990")
        compose.tap("Рассчитать мой год")
        compose.tap("Получить полный разбор года")
        compose.waitText("Укажи пол")
        // Without a gender the flow stops at the request, so the year-book button must not appear.
        assertFalse(compose.has("Открыть весь разбор"))
    }
}
