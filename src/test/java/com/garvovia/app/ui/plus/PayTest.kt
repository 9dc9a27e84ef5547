/*
 * Paying, against the stand-in: the pay sheet's checks, an order that stays unpaid keeps Plus
 * locked, and only markPaid (the test hook) unlocks it; a gift certificate bought and shown;
 * promo answers; the purchase history after a paid order.
 */
package com.garvovia.app.ui.plus

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garvovia.app.TestApp
import com.garvovia.app.ui.components.PayCurrency
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PayTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun seen(text: String, ms: Long = 10_000) = compose.waitUntil(ms) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }
    private fun tap(text: String) = compose.onNodeWithText(text, substring = true).performScrollTo().performClick()
    private fun field(label: String) = compose.onNode(hasText(label) and hasSetTextAction())

    /** Pays in the open sheet: the offer box, then the receipt email, then the order. */
    private fun payInSheet() {
        tap("Оплатить —")
        seen("Отметь, что принимаешь условия оферты")
        tap("Принимаю условия оферты")
        field("Email для чека").performTextClearance()
        tap("Оплатить —")
        seen("Укажи email — на него придёт чек")
        field("Email для чека").performTextInput("buyer@mail.example")
        val before = TestApp.server.orders().size
        tap("Оплатить —")
        seen("Оплата открылась в браузере")
        compose.waitUntil(5_000) { TestApp.server.orders().size > before }
    }

    @Test
    fun plusStaysLockedWhileUnpaidAndUnlocksWhenPaid() {
        val app = TestApp.signIn()
        TestApp.launch("/plus")
        seen("Валюта оплаты")
        tap("Оформить за")
        payInSheet()
        // Two polls (3 s apart) answer «pending»: nothing is unlocked.
        Thread.sleep(6_500)
        compose.waitForIdle()
        assertNotEquals(true, app.session.me.value?.user?.plus?.active)
        assertEquals(0, compose.onAllNodesWithText("Подписка действует до", substring = true).fetchSemanticsNodes().size)
        TestApp.server.markPaid(TestApp.server.orders().last())
        seen("Подписка действует до", 15_000)
        assertEquals(true, app.session.me.value?.user?.plus?.active)
    }

    @Test
    fun giftCertificateBoughtAndListedInHistory() {
        TestApp.signIn()
        TestApp.launch("/gift")
        seen("Подарить за")
        // «Кому» keeps 40 characters, «Пожелание» 100.
        field("Кому (имя)").performTextInput("А".repeat(50))
        seen("А".repeat(40))
        assertEquals(0, compose.onAllNodesWithText("А".repeat(41), substring = true).fetchSemanticsNodes().size)
        tap("Подарить за")
        payInSheet()
        TestApp.server.markPaid(TestApp.server.orders().last())
        seen("Скопировать код", 15_000)
        seen("Поделиться")
        // The profile tab's purchase history lists the paid order.
        compose.onAllNodesWithText("Профиль")[0].performClick()
        seen("История покупок · 1")
        tap("История покупок")
        seen("Подарок:")
    }

    @Test
    fun promoCodeAnswers() {
        TestApp.signIn()
        TestApp.launch("/plus")
        seen("Оформить за")
        tap("Оформить за")
        field("Промокод").performTextInput("NOPE")
        tap("Применить")
        seen("Такого промокода нет")
        field("Промокод").performTextClearance()
        field("Промокод").performTextInput("garv20")
        tap("Применить")
        seen("применён: скидка 20 %")
        tap("Убрать")
        seen("Промокод убран")
    }

    @Test
    fun usdChipSwitchesThePricesAndGoesWithTheOrder() {
        PayCurrency.usd = false
        TestApp.signIn()
        TestApp.launch("/plus")
        seen("Неделя")
        tap("Оформить за")
        seen("Оплатить — 3790 ₽")
        compose.onAllNodesWithText("$ USD").onLast().performClick()
        try {
            seen("Оплатить — $")
            // The button under the sheet names the yearly card's dollar price.
            seen("Оформить за $59.90")
            // The week (150 ₽) is below the dollar minimum: the plan list drops it.
            assertEquals(0, compose.onAllNodesWithText("Неделя").fetchSemanticsNodes().size)
            payInSheet()
            assertEquals("USD", TestApp.server.orderCurrency(TestApp.server.orders().last()))
        } finally { PayCurrency.usd = false }
    }
}
