/*
 * Binds the harmony screen to a navigation destination, needing only the controller and no account
 * state.
 */
package com.garvovia.app.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garvovia.app.ui.harmony.HarmonyScreen

class HarmonyRoute(
  private val nav: NavHostController,
) {
  @Composable
  operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
    HarmonyScreen(nav = nav)
  }
}
