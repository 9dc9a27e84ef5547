/*
 * Tests the dream screen against the server. The button stays off for too-short text and turns on
 * for longer text, and a reading is shown and shared through a chooser. With the weekly allowance
 * used up, the button stays off and Plus is offered. Sharing is checked through Robolectric's
 * record of started activities.
 */
package com.garvovia.app.ui.dreams

import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garvovia.app.TestApp
import com.garvovia.app.ui.life.shown
import com.garvovia.app.ui.life.tap
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class DreamsTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun aDreamOfTenCharactersIsReadAndShared() {
        TestApp.signIn()
        val screen = TestApp.launch("/dreams")
        compose.shown("Бесплатно — один сон в неделю.")
        // Eleven characters with the leading spaces but eight without. The disabled button shows
        // the length is counted after trimming.
        compose.onNode(hasSetTextAction()).performTextInput("   короткий")
        compose.onNodeWithText("Разгадать сон").assertIsNotEnabled()
        // Replaces the whole text instead of appending to it.
        compose.onNode(hasSetTextAction()).performTextReplacement("Летала над морем")
        compose.onNodeWithText("Разгадать сон").assertIsEnabled()
        compose.tap("Разгадать сон")
        compose.shown("Твой сон разгадан")
        compose.shown("Сон «Летала над морем» говорит о переменах")
        compose.tap("Поделиться")
        screen.onActivity {
            // Robolectric records the intent instead of opening a chooser, and its action must be
            // ACTION_CHOOSER.
            val sent = shadowOf(it).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, sent.action)
        }
    }

    @Test
    fun withNoQuotaLeftTheButtonStaysOffAndPlusIsOffered() {
        val app = TestApp.signIn()
        // Three posts before launch use up the allowance. $it runs 0 to 2, so «Сон номер 2» is the
        // last one posted.
        runBlocking { repeat(3) { app.api.post("/api/dreams", buildJsonObject { put("text", "Сон номер $it про лес") }) } }
        TestApp.launch("/dreams")
        compose.shown("На этой неделе сон уже разгадан.")
        compose.shown("Открыть GarvoVia Плюс")
        compose.shown("Сон номер 2 про лес")
        compose.onNode(hasSetTextAction()).performTextInput("Снилась большая река")
        // Even long enough text can't enable the button once the allowance is used up.
        compose.onNodeWithText("Разгадать сон").assertIsNotEnabled()
    }
}
