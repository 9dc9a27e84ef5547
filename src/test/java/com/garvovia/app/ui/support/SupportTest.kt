/*
 * Support tickets, content pages and files (PDF, share), reached by their links against the stand-in.
 */
package com.garvovia.app.ui.support

import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garvovia.app.TestApp
import com.garvovia.app.data.str
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class SupportTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun seen(text: String, ms: Long = 10_000) = compose.waitUntil(ms) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }
    private fun field(label: String) = compose.onNode(hasText(label) and hasSetTextAction())
    /**
     * Requires both the label and a click action, so it targets the button itself. onNode also
     * needs that button to be the only match.
     */
    private fun send() = compose.onNode(hasText("Отправить") and hasClickAction())

    @Test
    fun ticketNeedsASubjectAndRepliesNeedTwoCharacters() {
        TestApp.signIn()
        TestApp.launch("/support")
        seen("Новое обращение")
        field("Описание").performTextInput("Не открывается разбор")
        // A description alone is not enough: the subject is required.
        send().assertIsNotEnabled()
        field("Тема").performTextInput("Разбор")
        send().assertIsEnabled().performClick()
        seen("Мои обращения")
        // The new ticket shows in the list under its subject. The exact match skips the
        // description, which ends in lower-case «разбор».
        compose.onAllNodesWithText("Разбор")[0].performScrollTo().performClick()
        seen("Не открывается разбор")
        field("Сообщение").performTextInput(" a ")
        // " a " has a single non-space character, below the two needed, so sending stays off.
        send().performScrollTo().assertIsNotEnabled()
        field("Сообщение").performTextInput("ещё вопрос")
        send().assertIsEnabled().performClick()
        seen("ещё вопрос")
    }

    @Test
    fun pageRendersAndAMissingPageGoesToTheBrowser() {
        TestApp.signIn()
        TestApp.launch("/blog/full-moon")
        seen("Полнолуние: что делать и чего избегать")
        seen("Частые вопросы")
        TestApp.launch("/blog/no-such-post")
        val app = shadowOf(TestApp.app)
        compose.waitUntil(10_000) {
            // A missing post is not shown in the app but handed to the browser. The check looks
            // for an ACTION_VIEW whose data contains the slug, draining the recorded starts each
            // poll.
            generateSequence { app.nextStartedActivity }.any { it.action == Intent.ACTION_VIEW && "no-such-post" in it.dataString.orEmpty() }
        }
    }

    /** The next activity the app started that [match]es. */
    private fun started(match: (Intent) -> Boolean): Intent {
        var found: Intent? = null
        compose.waitUntil(10_000) {
            // Each poll drains recorded starts until one matches. Non-matching starts are used up.
            found = generateSequence { shadowOf(TestApp.app).nextStartedActivity }.firstOrNull(match); found != null
        }
        return found!!
    }

    @Test
    fun reportPdfOpensThroughTheFileProviderAndAPageIsShared() {
        val app = TestApp.signIn()
        // A numerology report, paid through the test hook so that its book can be downloaded.
        val id = runBlocking {
            // Creates a numerology report through the app's API, then marks its order paid through
            // the server so that the PDF can be downloaded.
            val rid = app.api.post("/api/numerology", buildJsonObject { put("birthDate", "15.03.1990"); put("name", "Анна") }).str("id")!!
            TestApp.server.markPaid(app.api.post("/api/numerology/$rid/order").str("orderId")!!)
            rid
        }
        TestApp.launch("/numerology?c=$id")
        seen("Скачать книгу-разбор о себе в PDF")
        compose.onNodeWithText("Скачать книгу-разбор о себе в PDF").performScrollTo().performClick()
        val view = started { it.action == Intent.ACTION_VIEW && it.type == "application/pdf" }
        // The PDF is handed over as a content URI from the app's file provider authority, not as a
        // file path.
        assertEquals("content", view.data!!.scheme)
        assertEquals("com.garvovia.app.files", view.data!!.authority)
        val file = java.io.File(app.cacheDir, "shared/numerologiya.pdf")
        // The shared copy sits in the cache's shared folder and must start with the PDF header.
        assertTrue(file.readText().startsWith("%PDF"))

        TestApp.launch("/blog/full-moon")
        seen("Частые вопросы")
        compose.onNodeWithText("Поделиться").performScrollTo().performClick()
        val chooser = started { it.action == Intent.ACTION_CHOOSER }
        @Suppress("DEPRECATION")
        assertEquals(Intent.ACTION_SEND, (chooser.getParcelableExtra(Intent.EXTRA_INTENT) as Intent?)!!.action)
    }
}
