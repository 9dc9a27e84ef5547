/*
 * Small steps the «Разборы» tests share: wait for a text, tap a text, type into a field by its
 * label, and make a report on the stand-in as the signed-in user.
 */
package com.garvovia.app.ui.tools

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.garvovia.app.TestApp
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

fun ComposeTestRule.waitText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.has(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

fun ComposeTestRule.tap(text: String, index: Int = 0, substring: Boolean = false) {
    waitText(text, substring)
    onAllNodesWithText(text, substring)[index].performScrollTo().performClick()
    waitForIdle()
}

fun ComposeTestRule.type(label: String, value: String, index: Int = 0) {
    val field = onAllNodes(hasSetTextAction() and hasText(label))[index]
    field.performScrollTo().performTextClearance()
    if (value.isNotEmpty()) field.performTextInput(value)
    waitForIdle()
}

/** POSTs as the signed-in app and returns the answer's [key]. */
fun post(path: String, body: JsonObject, key: String = "id"): String =
    runBlocking { TestApp.app.api.post(path, body)[key]!!.jsonPrimitive.content }
