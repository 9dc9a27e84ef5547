/*
 * Binds the gift screen to a navigation destination without naming a card.
 */
package com.garvovia.app.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garvovia.app.data.Me
import com.garvovia.app.ui.gift.GiftScreen

class GiftRoute(
  private val account: State<Me>,
  private val nav: NavHostController,
) {
  @Composable
  operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // Leaving open at its default is what separates this route from GiftDetailRoute,
    // which opens the same screen.
    GiftScreen(me = account.value, nav = nav)
  }
}
