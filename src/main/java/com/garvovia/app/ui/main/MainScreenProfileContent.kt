/*
 * Shows the profile screen as a navigation destination's content, with the current account and the
 * held controller.
 */
package com.garvovia.app.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garvovia.app.data.Me
import com.garvovia.app.ui.profile.ProfileScreen

internal class MainScreenProfileContent(private val account: State<Me>, private val nav: NavHostController) {
    @Composable
    fun AnimatedContentScope.Content(it: NavBackStackEntry) {
        // Reading account.value here, during composition, makes the profile recompose whenever the
        // account state changes.
        ProfileScreen(account.value, nav)
    }
}
