/*
 * Checks that a connected app with no signed-in user shows the sign-in entry, waiting up to ten
 * seconds for a node whose whole text is «Войти».
 */
package com.garvovia.app.ui.auth

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garvovia.app.TestApp
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun signedOutUserSeesTheSignInCard() {
        TestApp.connect()
        TestApp.launch()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Войти").fetchSemanticsNodes().isNotEmpty() }
    }
}
