/*
 * Renders the about screen for a navigation destination, forwarding only the navigation
 * controller; the call sits between Compose trace markers emitted only while a trace is recording.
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
import com.garvovia.app.ui.profile.AboutScreen

class AboutRoute(private val nav: NavHostController) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
  override fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry, composer: Composer, changed: Int) {
    if (isTraceInProgress()) {
      traceEventStart(-1153859297, changed, -1, "com.garvovia.app.ui.main.MainScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainScreen.kt:174)")
    }
    // The changed mask passed on is 0, so this route's own changed flags reach only the trace
    // event.
    // The screen is called from this plain invoke through its compiled form, which takes the
    // composer and the change flags.
    val screen: @Composable () -> Unit = { AboutScreen(nav) }
    @Suppress("UNCHECKED_CAST")
    (screen as (Composer, Int) -> Unit)(composer, 0)
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}
