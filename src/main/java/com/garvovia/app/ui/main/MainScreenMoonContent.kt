/*
 * Shows the moon screen for a navigation destination and takes the date from the back stack
 * entry's route arguments.
 */
package com.garvovia.app.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garvovia.app.data.Me
import com.garvovia.app.ui.moon.MoonScreen

internal class MainScreenMoonContent(private val account: State<Me>, private val nav: NavHostController) {
    @Composable
    fun AnimatedContentScope.Content(e: NavBackStackEntry) {
        // If the entry has no arguments or no "date" key, an empty string is passed instead of
        // null.
        MoonScreen(account.value, e.arguments?.getString("date") ?: "", nav)
    }
}
