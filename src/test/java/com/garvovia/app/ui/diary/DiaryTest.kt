/*
 * Walks through the diary check-in and the weekly digest, using the shown and tap helpers from the
 * life tests. The check-in test presses save before each required choice to see each prompt in
 * turn, then fills everything in and follows through to the digest. The digest test opens the
 * screen normally, then again with every server request failing. failAll is reset in finally so
 * later tests get a working server.
 */
package com.garvovia.app.ui.diary

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garvovia.app.TestApp
import com.garvovia.app.ui.life.shown
import com.garvovia.app.ui.life.tap
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class DiaryTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * row chooses among nodes showing the same digit. The test uses 0 after the mood prompt and 1
     * after the energy prompt.
     */
    private fun pick(n: String, row: Int) = compose.onAllNodesWithText(n)[row].performScrollTo().performClick()

    @Test
    fun checkInNeedsMoodAndEnergyThenSavesAndReachesTheDigest() {
        TestApp.signIn()
        TestApp.launch("/diary")
        compose.shown("Сохранить день")
        compose.tap("Сохранить день")
        compose.shown("Отметь настроение")
        pick("4", 0)
        compose.tap("Сохранить день")
        compose.shown("Отметь, сколько сил")
        pick("2", 1)
        compose.tap("Работа")
        compose.onNode(hasSetTextAction()).performScrollTo().performTextInput("Долгий день")
        compose.tap("Сохранить день")
        compose.shown("Сохранено ✓")
        // The saved summary joins mood, energy and the chosen tag.
        compose.shown("настроение 4, силы 2 · Работа")
        compose.shown("отмечено дней: 1")
        compose.tap("Итоги недели")
        compose.shown(": 1 запись")
    }

    @Test
    fun digestsAreEmptyForANewUserAndAFailureIsShown() {
        TestApp.signIn()
        val first = TestApp.launch("/digest")
        compose.shown("Итоги недели приходят по воскресеньям вечером.")
        // Closed so that the second launch's texts are the only ones on screen.
        first.close()
        TestApp.server.failAll = true
        try {
            TestApp.launch("/digest")
            compose.shown("Не получилось. Попробуй ещё раз.")
        } finally {
            TestApp.server.failAll = false
        }
    }
}
