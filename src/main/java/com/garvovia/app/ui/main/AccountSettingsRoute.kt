/*
 * Renders the account settings screen as a navigation destination's content, forwarding the
 * current, possibly null account and the navigation controller; trace start and end markers wrap
 * the call only while tracing is active.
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
import com.garvovia.app.ui.profile.AccountSettingsScreen

class AccountSettingsRoute(private val account: State<Me>, private val nav: NavHostController) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
  override fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry, composer: Composer, changed: Int) {
    if (isTraceInProgress()) {
      traceEventStart(-829850914, changed, -1, "com.garvovia.app.ui.main.MainScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainScreen.kt:173)")
    }
    // Reading account.value inside composition ties recomposition of this destination to changes
    // of the shared State.
    // The screen is called from this plain invoke through its compiled form, which takes the
    // composer and the change flags.
    val screen: @Composable () -> Unit = { AccountSettingsScreen(account.value, nav) }
    @Suppress("UNCHECKED_CAST")
    (screen as (Composer, Int) -> Unit)(composer, 0)
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}
