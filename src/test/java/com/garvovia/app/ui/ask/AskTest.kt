/*
 * UI tests of the ask screen opened through the /ask app link. A new user has one question a day;
 * asking shows the answer and uses it up. The screen then offers packs, and choosing one without
 * paying leaves the ask button disabled. A user without birth data is asked to add it instead.
 */
package com.garvovia.app.ui.ask

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garvovia.app.TestApp
import com.garvovia.app.ui.life.shown
import com.garvovia.app.ui.life.signInWithoutBirth
import com.garvovia.app.ui.life.tap
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AskTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun aQuestionIsAnsweredThenPacksAreOfferedAndStayUnpaid() {
        TestApp.signIn()
        TestApp.launch("/ask")
        compose.shown("Осталось 1 вопрос · в день: 1")
        compose.onNode(hasSetTextAction()).performTextInput("Стоит ли переезжать?")
        compose.tap("Спросить")
        compose.shown("отвечает на вопрос «Стоит ли переезжать?»")
        compose.shown("На сегодня вопросы закончились.")
        compose.shown("С GarvoVia Плюс — до 10 вопросов в день")
        // Only the pack offer is opened; nothing is paid, so no questions are added and the button
        // stays off.
        compose.tap("5 вопросов — 149 ₽")
        compose.shown("5 вопросов звёздам")
        compose.onNodeWithText("Спросить").assertIsNotEnabled()
    }

    @Test
    fun withoutBirthDataTheStarsAskForIt() {
        signInWithoutBirth()
        TestApp.launch("/ask")
        compose.shown("Добавить данные рождения")
    }
}
