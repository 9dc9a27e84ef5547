/*
 * Shows a single support ticket for a navigation destination, taking the ticket id from the back
 * stack entry's arguments and forwarding it with the navigation controller.
 */
package com.garvovia.app.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garvovia.app.ui.support.TicketScreen

class TicketRoute(private val nav: NavHostController) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
  override fun invoke(
    scope: AnimatedContentScope,
    e: NavBackStackEntry,
    composer: Composer,
    changed: Int,
  ) {
    if (isTraceInProgress()) {
      traceEventStart(-1967592697, changed, -1, "com.garvovia.app.ui.main.MainScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainScreen.kt:171)")
    }
    // A missing arguments bundle and a missing id key both fall back to an empty string, so
    // TicketScreen always receives a non-null id.
    val id = e.arguments?.getString("id") ?: ""
    // The screen is called from this plain invoke through its compiled form, which takes the
    // composer and the change flags.
    val screen: @Composable () -> Unit = { TicketScreen(id, nav) }
    @Suppress("UNCHECKED_CAST")
    (screen as (Composer, Int) -> Unit)(composer, 0)
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}
