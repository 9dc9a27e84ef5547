/*
 * Binds the runes screen to a navigation destination; unlike the account-aware routes, it takes
 * only the controller.
 */
package com.garvovia.app.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garvovia.app.ui.runes.RunesScreen

class RunesRoute(
  private val nav: NavHostController,
) {
  @Composable
  operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
    RunesScreen(nav = nav)
  }
}
