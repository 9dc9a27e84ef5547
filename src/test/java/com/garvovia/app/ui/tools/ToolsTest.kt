/*
 * Covers the catalogue of tools, the paged list of the user's calculations, and the screen shown
 * for a tool id that no tool has. The catalogue is reached through the bottom tab helper.
 * Calculations are created over the API before the matrix page opens. The unknown tool is drawn by
 * setting ToolScreen straight into the launched activity.
 */
package com.garvovia.app.ui.tools

import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.navigation.compose.rememberNavController
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garvovia.app.TestApp
import com.garvovia.app.data.Me
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ToolsTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun catalogueCardsOpenTheirToolsAndThePairCardOpensCompatibility() {
        TestApp.signIn()
        TestApp.launch()
        tab()
        compose.waitText("Матрица совместимости")
        assertTrue(compose.has("Синастрия"))
        assertTrue(compose.has("Карьерный компас"))
        compose.tap("Матрица совместимости")
        compose.waitText("Второй человек")
        // The tab is used again to get back from compatibility to the catalogue before opening
        // numerology.
        tab()
        compose.tap("Нумерология")
        compose.waitText("Сравнить двоих")
    }

    // The bottom tab: the feed's own «Разборы» heading comes earlier in the tree.
    private fun tab() {
        compose.waitText("Разборы")
        compose.onAllNodesWithText("Разборы").onLast().performClick()
        compose.waitForIdle()
    }

    @Test
    fun myCalculationsPageOnWithMoreAndATapOpensTheItem() {
        TestApp.signIn()
        // Six calculations dated 01 to 06 March 1990 are created in that order, each read back by
        // calculationId, so Имя1 is the oldest.
        for (n in 1..6) post("/api/calculate", buildJsonObject { put("birthDate", "0$n.03.1990"); put("gender", "f"); put("name", "Имя$n") }, "calculationId")
        TestApp.launch("/matrix")
        compose.waitText("Твои расчёты")
        // The first page must show Имя2 but not the oldest one, Имя1, which only appears after
        // «Ещё».
        compose.waitText("Матрица судьбы — Имя2")
        assertFalse(compose.has("Матрица судьбы — Имя1"))
        compose.tap("Ещё")
        compose.tap("Матрица судьбы — Имя1")
        compose.waitText("Имя1, это твоя матрица")
    }

    @Test
    fun unknownToolIdShowsItsUnavailableState() {
        TestApp.connect()
        // ToolScreen gets an empty Me, the unknown id and an empty string, and its content
        // replaces whatever the launch had put on screen.
        TestApp.launch().onActivity { it.setContent { ToolScreen(Me(), "no-such-tool", "", rememberNavController()) } }
        compose.waitText("Разбор недоступен")
        assertTrue(compose.has("Попробуй ещё раз"))
    }
}
