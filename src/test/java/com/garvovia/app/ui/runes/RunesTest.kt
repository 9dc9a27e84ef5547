/*
 * These tests cover the runes screen for a user without Plus and for one with it. They use the
 * shown, tap and subscribePlus helpers from the life tests. Without Plus, a three-rune spread is
 * drawn but its reading is replaced by the Plus prompt. With Plus, the reading quotes the typed
 * question. One test also checks that the question field stops at 300 characters.
 */
package com.garvovia.app.ui.runes

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garvovia.app.TestApp
import com.garvovia.app.ui.life.shown
import com.garvovia.app.ui.life.subscribePlus
import com.garvovia.app.ui.life.tap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class RunesTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun withoutPlusTheSpreadComesWithThePlusPillAndTheQuestionIsCutAt300() {
        TestApp.signIn()
        TestApp.launch("/runes")
        compose.shown("Значение руны")
        compose.onNode(hasSetTextAction()).performTextInput("я".repeat(301))
        // Reads the field's editable text from its semantics. A null, for a node with no editable
        // text, fails the length check.
        val typed = compose.onNode(hasSetTextAction()).fetchSemanticsNode().config.getOrNull(SemanticsProperties.EditableText)
        // 301 characters were typed and only 300 are kept.
        assertEquals(300, typed?.text?.length)
        compose.tap("Вытянуть три руны")
        compose.shown("Толкование расклада — в GarvoVia Плюс")
        compose.shown("Вытянуть ещё раз")
        // Without Plus, no button to read the spread is offered at all.
        assertTrue(compose.onAllNodesWithText("Истолковать расклад").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun withPlusTheSpreadIsRead() {
        // Plus is taken for the signed-in user before launch, so the screen opens already
        // subscribed.
        TestApp.signIn(); subscribePlus()
        TestApp.launch("/runes")
        compose.shown("Значение руны")
        compose.onNode(hasSetTextAction()).performTextInput("Что меня ждёт?")
        compose.tap("Вытянуть три руны")
        compose.shown("Истолковать расклад")
        compose.tap("Истолковать расклад")
        // The reading quotes the question in «» marks.
        compose.shown("на вопрос «Что меня ждёт?»")
    }
}
