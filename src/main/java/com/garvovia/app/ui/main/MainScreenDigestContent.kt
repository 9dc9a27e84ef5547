/*
 * Shows the digest screen as a navigation destination's content and passes it the held controller
 * so it can navigate onward.
 */
package com.garvovia.app.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garvovia.app.ui.diary.DigestScreen

internal class MainScreenDigestContent(private val nav: NavHostController) {
    @Composable
    fun AnimatedContentScope.Content(it: NavBackStackEntry) {
        DigestScreen(nav)
    }
}
