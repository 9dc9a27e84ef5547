/*
 * Shows the practices hub as a navigation destination's content and hands it the current account
 * and the held controller.
 */
package com.garvovia.app.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garvovia.app.data.Me
import com.garvovia.app.ui.hub.PracticesHubScreen

internal class MainScreenPracticesContent(private val account: State<Me>, private val nav: NavHostController) {
    @Composable
    fun AnimatedContentScope.Content(it: NavBackStackEntry) {
        // The account is read from State during composition, so the hub follows account changes.
        PracticesHubScreen(account.value, nav)
    }
}
