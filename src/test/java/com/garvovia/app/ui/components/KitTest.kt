/*
 * Tests shared Compose UI pieces on their own, outside the app. Each test sets content directly on
 * a bare ComponentActivity inside GarvoviaTheme. Robolectric's package manager is told about that
 * activity before the compose rule starts it. One test switches the language to English, and
 * @After resets it to Russian after every test.
 */
package com.garvovia.app.ui.components

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garvovia.app.data.ApiError
import com.garvovia.app.data.Lang
import com.garvovia.app.ui.theme.GarvoviaTheme
import java.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class KitTest {
    // The screen pieces are hosted by a plain ComponentActivity, which this build's manifest lacks.
    private val host = TestRule { base, _ ->
        object : Statement() {
            // Registers the activity and only then runs base, which is the inner compose rule that
            // launches it, together with the test.
            override fun evaluate() {
                val app = ApplicationProvider.getApplicationContext<Context>()
                shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
                base.evaluate()
            }
        }
    }
    private val compose = createAndroidComposeRule<ComponentActivity>()
    /**
     * The host rule must be outermost. If the compose rule ran first, it would try to start an
     * activity that is not registered.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    /**
     * Runs after each test so that later tests start in Russian.
     */
    @After fun back() = Lang.set(compose.activity, "ru")

    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun screenPiecesSpeakEnglishTakeTypingAndKeepBlockedButtonsQuiet() {
        // Set before setContent, so the Russian literals below render in English.
        Lang.set(compose.activity, "en")
        // State-backed so the field recomposes with what the lambda stores, which lets the
        // assertion read the typed value.
        var typed by mutableStateOf("")
        var clicks = 0
        compose.setContent {
            GarvoviaTheme {
                ScreenColumn("Профиль") {
                    Panel {
                        Text("Назад")
                        Field("Email", typed, { typed = it })
                        ErrorText("Офлайн-режим")
                        // Both enabled = false and busy = true leave the button not enabled, which
                        // gives exactly the two blocked nodes counted below.
                        CtaButton("Сегодня", { clicks++ }, enabled = false)
                        CtaButton("Гармония", { clicks++ }, busy = true)
                    }
                }
            }
        }
        compose.onNodeWithText("Profile").assertExists()
        compose.onNodeWithText("Back").assertExists()
        compose.onNodeWithText("Offline mode").assertExists()
        compose.onNode(hasSetTextAction()).performTextInput("a@b.c")
        assertEquals("a@b.c", typed)
        val blocked = compose.onAllNodes(hasClickAction() and isNotEnabled())
        // Clicks every blocked node. Neither lambda may run, so clicks stays 0.
        blocked.fetchSemanticsNodes().indices.forEach { blocked[it].performClick() }
        assertEquals(2, blocked.fetchSemanticsNodes().size)
        assertEquals(0, clicks)
    }

    @Test
    fun remoteShowsTheErrorAndLoadsAgainOnRetry() {
        var calls = 0
        compose.setContent {
            GarvoviaTheme {
                // The first call throws ApiError and the second returns «Готово», so the retry
                // button must run the loader again.
                rememberRemote { calls++; if (calls == 1) throw ApiError(500, "Сервер молчит") else "Готово" }.Show { Text(it) }
            }
        }
        compose.waitUntil(5000) { shows("Сервер молчит") }
        compose.onNodeWithText("Попробовать ещё раз").performClick()
        compose.waitUntil(5000) { shows("Готово") }
    }

    @Test
    fun verdictKeepsItsLooseTextBesideInlineTags() {
        compose.setContent { GarvoviaTheme { HtmlContent("<div class=\"verdict\">Итог: <b>перемены</b> к лучшему</div>") {} } }
        // The loose text and the bold word must merge into a single text node.
        compose.onNodeWithText("Итог: перемены к лучшему").assertExists()
    }

    @Test
    fun russianPluralsAndTheDayTitle() {
        // 1 and 101 take «день», 3 and 22 take «дня», and 5, 11 and 112 take «дней». The 11 and
        // 112 cases show the teens take the third form despite their last digit.
        assertEquals(listOf("день", "дня", "дней", "дней", "дня", "дней", "день"),
            listOf(1, 3, 5, 11, 22, 112, 101).map { plural(it, "день", "дня", "дней") })
        // The title is the weekday, the day number and the month in the genitive, all lowercase.
        assertEquals("четверг, 5 марта", dayTitle(LocalDate.of(2026, 3, 5)))
    }
}
