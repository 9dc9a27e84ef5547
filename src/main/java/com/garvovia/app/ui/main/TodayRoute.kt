/*
 * Binds the today screen to a navigation destination, handing it the shared account state and the
 * controller.
 */
package com.garvovia.app.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garvovia.app.data.Me
import com.garvovia.app.ui.today.TodayScreen

class TodayRoute(
  private val account: State<Me>,
  private val nav: NavHostController,
) {
  @Composable
  operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // Reading account.value here recomposes the screen whenever the account changes.
    TodayScreen(me = account.value, nav = nav)
  }
}
