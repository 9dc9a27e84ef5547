/*
 * Renders the year screen for a navigation destination with the current account and navigation
 * controller, guarded by trace markers that are emitted only while tracing is in progress.
 */
package com.garvovia.app.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garvovia.app.data.Me
import com.garvovia.app.ui.tools.YearScreen

class YearRoute(private val account: State<Me>, private val nav: NavHostController) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
  override fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry, composer: Composer, changed: Int) {
    if (isTraceInProgress()) {
      traceEventStart(-1477867680, changed, -1, "com.garvovia.app.ui.main.MainScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainScreen.kt:175)")
    }
    // account.value is read on every invocation, so the screen always gets the latest account and
    // recomposes when it changes.
    // The screen is called from this plain invoke through its compiled form, which takes the
    // composer and the change flags.
    val screen: @Composable () -> Unit = { YearScreen(account.value, nav) }
    @Suppress("UNCHECKED_CAST")
    (screen as (Composer, Int) -> Unit)(composer, 0)
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}
