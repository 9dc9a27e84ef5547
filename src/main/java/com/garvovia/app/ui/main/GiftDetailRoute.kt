/*
 * Opens the gift screen from a navigation destination that names a card through its "id" argument.
 */
package com.garvovia.app.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garvovia.app.data.Me
import com.garvovia.app.ui.gift.GiftScreen

class GiftDetailRoute(
  private val account: State<Me>,
  private val nav: NavHostController,
) {
  @Composable
  operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // Unlike the other routes, a missing "id" is not turned into an empty string, so open
    // is null.
    GiftScreen(me = account.value, nav = nav, open = entry.arguments?.getString("id"))
  }
}
