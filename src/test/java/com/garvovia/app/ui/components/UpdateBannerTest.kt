/*
 * Checks the update banner on the main screen. The test raises the server's latest version, makes
 * an APK readable for it and refreshes AppUpdates, then launches and drives the banner's buttons.
 * tearDown puts the server back to 169 and refreshes again, so later tests see no pending update.
 */
package com.garvovia.app.ui.components

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkManager
import com.garvovia.app.TestApp
import com.garvovia.app.data.AppUpdates
import com.garvovia.app.data.apkReads
import com.garvovia.app.data.nextInstaller
import com.garvovia.app.workState
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class UpdateBannerTest {
    @get:Rule val compose = createEmptyComposeRule()
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @After
    fun tearDown() {
        TestApp.server.setLatestVersion(169)
        runBlocking { AppUpdates.refresh(TestApp.app) }
    }

    @Test
    fun mainScreenOffersTheNewVersionDownloadsItOnUpdateAndHidesItOnLater() {
        val app = TestApp.signIn()
        // Cancels any queued «app-update» work and blocks until that is done, so an earlier
        // download can't interfere.
        WorkManager.getInstance(app).cancelUniqueWork("app-update").result.get()
        TestApp.server.setLatestVersion(170)
        apkReads(170)
        runBlocking { AppUpdates.refresh(app) }
        val screen = TestApp.launch()

        compose.waitUntil(10_000) { shows("Вышла новая версия 1.0.170") }
        // The main screen also started the inbox polling (the stand-in's user has notifications on).
        assertEquals(false, workState("inbox")?.isFinished)
        compose.onNodeWithText("Обновить").performClick()
        compose.waitUntil(10_000) { shows("Установить") }
        assertNotNull(nextInstaller())
        compose.onNodeWithText("Позже").performClick()
        // Pressing «Позже» must remove the banner, so the test waits for its text to disappear.
        compose.waitUntil(5_000) { !shows("Вышла новая версия 1.0.170") }
        screen.close()
    }
}
