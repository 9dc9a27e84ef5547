/*
 * Shows the ask screen as a navigation destination's content, with the current account and the
 * held controller.
 */
package com.garvovia.app.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garvovia.app.data.Me
import com.garvovia.app.ui.ask.AskScreen

internal class MainScreenAskContent(private val account: State<Me>, private val nav: NavHostController) {
    @Composable
    fun AnimatedContentScope.Content(it: NavBackStackEntry) {
        // Reading account.value while composing ties recomposition to account changes.
        AskScreen(account.value, nav)
    }
}
