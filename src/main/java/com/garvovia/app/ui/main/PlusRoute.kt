/*
 * Binds the plus screen to a navigation destination, passing the shared account state and the
 * controller.
 */
package com.garvovia.app.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garvovia.app.data.Me
import com.garvovia.app.ui.plus.PlusScreen

class PlusRoute(
  private val account: State<Me>,
  private val nav: NavHostController,
) {
  @Composable
  operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // The current Me is read on each composition rather than captured once at
    // construction.
    PlusScreen(me = account.value, nav = nav)
  }
}
