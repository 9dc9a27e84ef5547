/*
 * Binds the life screen to a navigation destination and takes its dimension from the route's
 * "kind" argument.
 */
package com.garvovia.app.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garvovia.app.data.Me
import com.garvovia.app.ui.life.LifeScreen

class LifeRoute(
  private val account: State<Me>,
  private val nav: NavHostController,
) {
  @Composable
  operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // An absent "kind" becomes an empty string, so LifeScreen always receives a non-null kind.
    LifeScreen(me = account.value, kind = entry.arguments?.getString("kind").orEmpty(), nav = nav)
  }
}
