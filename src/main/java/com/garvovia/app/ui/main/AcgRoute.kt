/*
 * Binds AcgScreen to a navigation destination, passing the shared account state and the
 * controller.
 */
package com.garvovia.app.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garvovia.app.data.Me
import com.garvovia.app.ui.life.AcgScreen

class AcgRoute(
  private val account: State<Me>,
  private val nav: NavHostController,
) {
  @Composable
  operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // account.value is read during composition, so the screen recomposes on each account change.
    AcgScreen(me = account.value, nav = nav)
  }
}
