/*
 * Binds the ask screen to a navigation destination and seeds its query from the back-stack entry.
 */
package com.garvovia.app.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garvovia.app.data.Me
import com.garvovia.app.ui.ask.AskScreen

class AskRoute(
  private val account: State<Me?>,
  private val nav: NavHostController,
) {
  @Composable
  operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // A missing arguments bundle and a missing "q" argument both give an empty prefill instead of
    // null.
    AskScreen(me = account.value, nav = nav, prefillQuery = entry.arguments?.getString("q").orEmpty())
  }
}
