/*
 * Exercises the tarot screen: the card of the day, spreads with a capped question and a
 * significator, refinements, and paid or Plus interpretations. The file keeps its own wait, tap
 * and presence helpers. It finds the card back by its semantics because the card has no text, and
 * it makes readings over the API before opening them by id. Failures are forced through flags on
 * the test server, and payments are started but never completed, so locked content must stay
 * locked.
 */
package com.garvovia.app.ui.tools

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garvovia.app.TestApp
import com.garvovia.app.data.TarotReading
import java.time.LocalDate
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper

@RunWith(AndroidJUnit4::class)
class TarotTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Runs after every test, even one that failed midway, so a forced failure status never leaks
     * into the next test.
     */
    @After fun tearDown() { TestApp.server.failAll = false; TestApp.server.failStatus = 500 }

    /**
     * Looks at the current tree without waiting, for negative checks where a wait would only time
     * out.
     */
    private fun shown(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    /**
     * waitUntil fails the test with a timeout if the text has not appeared within ten seconds.
     */
    private fun see(text: String, substring: Boolean = false) = compose.waitUntil(10_000) { shown(text, substring) }

    private fun tap(text: String, substring: Boolean = false) {
        see(text, substring)
        // performScrollTo throws when the node has no scrollable parent, so that failure is
        // swallowed and the first match is clicked either way.
        compose.onAllNodesWithText(text, substring).onFirst().apply { runCatching { performScrollTo() } }.performClick()
    }

    /** The card back: the only clickable node with neither text nor a description. */
    private val cardBack = SemanticsMatcher("card back") {
        // EditableText is excluded too, so text fields that also carry a click action never match.
        SemanticsActions.OnClick in it.config && SemanticsProperties.Text !in it.config &&
            SemanticsProperties.ContentDescription !in it.config && SemanticsProperties.EditableText !in it.config
    }

    /** Taps the card back once the day's answer has loaded and it takes taps. */
    private fun tapCardBack() {
        compose.waitUntil(10_000) { compose.onAllNodes(cardBack and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(cardBack and isEnabled()).onFirst().performClick()
    }

    /**
     * Creates a reading of the given spread with a fixed question and decodes the answer as
     * TarotReading to get its id; runBlocking makes the call finish before the screen is launched.
     */
    private fun reading(spread: String): String = runBlocking {
        val api = TestApp.app.api
        api.decode(TarotReading.serializer(), api.post("/api/tarot/readings", buildJsonObject {
            put("spread", spread); put("question", "Что с работой?")
        })).id
    }

    /** Opens the pay sheet, ticks the offer and pays in the browser; a poll finds the order unpaid. */
    private fun payWithoutPaying(offer: String, pay: String) {
        tap(offer, substring = true)
        tap("Принимаю условия оферты", substring = true)
        // When the offer and pay labels are the same text, both the offer and the sheet's button
        // match, so the last of the n matches is clicked.
        val n = compose.onAllNodesWithText(pay, substring = true).fetchSemanticsNodes().size
        compose.onAllNodesWithText(pay, substring = true)[n - 1].performClick()
        see("Оплата открылась в браузере", substring = true)
        // Advances the main looper by four seconds so delayed work pending on it runs; the browser
        // notice must still be there afterwards.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS)
        see("Оплата открылась в браузере", substring = true)
        tap("Закрыть")
    }

    @Test
    fun cardOfTheDayIsDrawnFromTheBackAndJoinsTheHistory() {
        TestApp.signIn()
        // A card for yesterday is posted first, so the history section has an earlier card to list
        // while today's card is still undrawn.
        runBlocking { TestApp.app.api.post("/api/tarot/day", buildJsonObject { put("date", LocalDate.now().minusDays(1).toString()) }) }
        TestApp.launch("/tarot#day")
        see("Мои прошлые карты дня")
        see("Коснись карты", substring = true)
        tapCardBack()
        see("Совет карты «", substring = true)
        // After the draw, the tap prompt must go away within five seconds.
        compose.waitUntil(5_000) { !shown("Коснись карты", substring = true) }
    }

    @Test
    fun cardOfTheDayErrorsSay401And402AndTheRest() {
        TestApp.signIn()
        TestApp.launch("/tarot")
        see("Коснись карты", substring = true)
        see("Разложить карты")
        // Each pair is a forced status and the text the screen must show for it; 500 covers every
        // status other than 401 and 402.
        for ((code, text) in listOf(401 to "Нужен вход в аккаунт", 402 to "Не хватает ✦", 500 to "Колода сегодня молчит, попробуй завтра")) {
            TestApp.server.failStatus = code
            // failStatus is set before failAll, so the request made by the next tap already fails
            // with the chosen code; failAll is turned off again once the message has appeared.
            TestApp.server.failAll = true
            tapCardBack()
            see(text)
            TestApp.server.failAll = false
        }
        // With failures off, the prompt must be visible again after the three error rounds.
        see("Коснись карты", substring = true)
    }

    @Test
    fun celticCrossNeedsTheSignificatorAndTheQuestionIsCapped() {
        TestApp.signIn()
        TestApp.launch("/tarot")
        tap("Кельтский крест")
        val field = compose.onAllNodes(hasSetTextAction()).onFirst()
        // 450 characters are typed, but the field must keep only 400.
        field.performTextInput("а".repeat(450))
        compose.waitForIdle()
        assertEquals(400, field.fetchSemanticsNode().config[SemanticsProperties.EditableText].text.length)
        // The first attempt has no significator and must be refused with the significator message.
        tap("Разложить карты")
        see("Для Кельтского креста нужно выбрать карту-репутацию")
        tap("—")
        tap("Женщина 40 лет и старше — Королева")
        tap("Выбери масть")
        tap("Кубки")
        tap("Разложить карты")
        see("Сигнификатор: Королева Кубков")
        // The question is shown in guillemets with exactly the 400 characters the field kept.
        see("«${"а".repeat(400)}»")
        see("Открыть толкование — 290 ₽", substring = true)
    }

    @Test
    fun readingIsRefinedAndClarified() {
        TestApp.signIn()
        val id = reading("three")
        TestApp.launch("/tarot?r=$id")
        see("1. Прошлое")
        see("Итог")
        // The refinement opens from the result card, and «Исходный расклад» returns to the
        // original spread with its refinement offered again.
        tap("Уточнить итог по Уэйту")
        see("Это уточнение по Уэйту", substring = true)
        tap("Исходный расклад")
        see("Открыть уточнение")
        tap("Верх/низ — русский три карты")
        see("Русский расклад")
        see("1. Верх")
    }

    @Test
    fun lockedInterpretationOffersPaymentAndStaysLockedWhileUnpaid() {
        TestApp.signIn()
        val id = reading("russian")
        TestApp.launch("/tarot?r=$id")
        // The offer and the pay button carry the same text here.
        payWithoutPaying("Открыть толкование — 190 ₽", "Открыть толкование — 190 ₽")
        see("Открыть толкование — 190 ₽", substring = true)
        // The interpretation heading must not show while the order is unpaid.
        assertEquals(false, shown("Итог расклада «", substring = true))
    }

    @Test
    fun aiInterpretationWithPlusIsWrittenByItself() {
        TestApp.signIn()
        // The Plus subscription helper from the life tests turns Plus on before the reading is
        // made.
        com.garvovia.app.ui.life.subscribePlus()
        val id = reading("three")
        TestApp.launch("/tarot?r=$id")
        see("Толкование ИИ для", substring = true)
    }

    @Test
    fun aiInterpretationIsOfferedAsAPackAndStaysLockedWhileUnpaid() {
        TestApp.signIn()
        val id = reading("three")
        TestApp.launch("/tarot?r=$id")
        see("ИИ разберёт расклад целиком")
        // The pack offer and its pay button have different texts, so the last match of the pay
        // text is the sheet's button.
        payWithoutPaying("3000 толкований — 149 ₽", "Оплатить — 149 ₽")
        see("ИИ разберёт расклад целиком")
        assertEquals(false, shown("Толкование ИИ для", substring = true))
    }
}
