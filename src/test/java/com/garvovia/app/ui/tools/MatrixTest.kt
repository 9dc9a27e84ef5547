/*
 * These tests cover the matrix screen through the compose helpers tap, waitText, has and type, and
 * through post. They cover the user's own matrix from the stored birth date, the order of
 * validation messages for a user with no gender, pair mode, and a report opened by link that is
 * then shared. Tariff buttons open their pay sheets, and the reports stay closed. started() drains
 * Robolectric's recorded activity starts and skips the activity's own launch and its permission
 * request.
 */
package com.garvovia.app.ui.tools

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garvovia.app.MainActivity
import com.garvovia.app.TestApp
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class MatrixTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun ownMatrixFromTheStoredBirthDateOpensTheReportWhichStaysClosedWhileUnpaid() {
        TestApp.signIn()
        TestApp.launch("/matrix")
        compose.tap("Рассчитать матрицу")
        compose.waitText("Твоя матрица")
        compose.waitText("Закрытые разделы")
        assertTrue(compose.has("Нажми на любую точку, чтобы увидеть её аркан."))
        // Тариф «Полный разбор» открывает оплату; без оплаты разбор остаётся закрытым.
        compose.tap("Выбрать — 1990 ₽")
        compose.waitText("Тариф «Полный разбор»")
        assertTrue(compose.has("Бесплатная часть"))
        assertTrue(compose.has("Закрытые разделы"))
        assertFalse(compose.has("Скачать книгу-разбор о себе в PDF"))
    }

    @Test
    fun wrongDateMissingGenderAndServerErrorAreShown() {
        TestApp.connect()
        val email = "nog${System.nanoTime()}@mail.example"
        // A user with an empty gender, logged in directly through the session, so the screen must
        // ask for the gender.
        TestApp.server.createUser(email, "secret123", gender = "")
        runBlocking { TestApp.app.session.login(email, "secret123") }
        TestApp.launch("/matrix")
        compose.waitText("Рассчитать матрицу")
        // Four digits fail the date format check before anything else is checked.
        compose.type("Дата рождения", "0102")
        compose.tap("Рассчитать матрицу")
        compose.waitText("Введи дату рождения в формате ДД.ММ.ГГГГ")
        compose.type("Дата рождения", "01021990")
        compose.tap("Рассчитать матрицу")
        // With a valid date, the missing gender is reported next.
        compose.waitText("Укажи пол")
        compose.tap("Мужской")
        compose.type("Дата рождения", "99999999")
        compose.tap("Рассчитать матрицу")
        // "99999999" passes the length check, but the server rejects it, and its message differs
        // from the form's own.
        compose.waitText("Проверь дату рождения: нужен формат ДД.ММ.ГГГГ")
    }

    @Test
    fun compatibilityFromModePairChecksEachDateAndOpensThePairReport() {
        TestApp.signIn()
        TestApp.launch("/matrix?mode=pair")
        compose.waitText("Второй человек")
        compose.type("Имя", "Оля", 0)
        // Six digits for the first person fail the format check until all eight are typed.
        compose.type("Дата рождения", "010290", 0)
        compose.type("Имя", "Петя", 1)
        compose.type("Дата рождения", "05061988", 1)
        compose.tap("Рассчитать совместимость")
        compose.waitText("Введи дату рождения в формате ДД.ММ.ГГГГ")
        compose.type("Дата рождения", "01021990", 0)
        compose.tap("Рассчитать совместимость")
        compose.waitText("Оля и Петя: совместимость")
        compose.tap("Выбрать — 1490 ₽")
        compose.waitText("Открыть совместимость")
        assertTrue(compose.has("Бесплатная часть"))
    }

    @Test
    fun reportByLinkInvitesAPartnerSharesAndSavesTheCard() {
        TestApp.signIn()
        // The third argument names the response field that holds the new calculation's id.
        val id = post("/api/calculate", buildJsonObject { put("birthDate", "15.03.1990"); put("gender", "f") }, "calculationId")
        TestApp.launch("/matrix?c=$id")
        compose.tap("Проверить совместимость с ним или с ней")
        // The invite goes through a chooser; its wrapped intent carries the text.
        val invite = started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The invite itself is the failure message, so a mismatch shows what was sent. The text
        // must end with the report's id.
        assertTrue(invite, invite.startsWith("Проверь нашу совместимость по матрице судьбы — нужна только дата рождения: ") && invite.endsWith(id))
        compose.tap("Поделиться")
        assertEquals(Intent.ACTION_CHOOSER, started().action)
        compose.tap("Карточка матрицы")
        // The matrix card is shared as a PNG image.
        assertEquals("image/png", started().type)
    }

    private fun started(): Intent {
        var i: Intent? = null
        // MainActivity's own launch and its permission request are recorded too; only what the
        // screen started counts.
        TestApp.waitUntil(10_000) {
            // Each poll takes one start off the queue, so skipped starts are used up.
            i = shadowOf(TestApp.app).nextStartedActivity
            i != null && i!!.component?.className != MainActivity::class.java.name && i!!.action != "android.content.pm.action.REQUEST_PERMISSIONS"
        }
        return i!!
    }
}
