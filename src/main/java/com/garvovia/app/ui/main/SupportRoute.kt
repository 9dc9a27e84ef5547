/*
 * Renders the support screen as a navigation destination's content, bracketed by Compose trace
 * markers that are emitted only while a trace is recording.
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
import com.garvovia.app.ui.support.SupportScreen

class SupportRoute(private val nav: NavHostController) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
  override fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry, composer: Composer, changed: Int) {
    if (isTraceInProgress()) {
      traceEventStart(-1643584314, changed, -1, "com.garvovia.app.ui.main.MainScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainScreen.kt:170)")
    }
    // The back stack entry and animation scope go unused; only the controller is forwarded, with a
    // changed mask of 0.
    // The screen is called from this plain invoke through its compiled form, which takes the
    // composer and the change flags.
    val screen: @Composable () -> Unit = { SupportScreen(nav) }
    @Suppress("UNCHECKED_CAST")
    (screen as (Composer, Int) -> Unit)(composer, 0)
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}
