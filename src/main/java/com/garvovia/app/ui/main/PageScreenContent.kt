/*
 * Draws a page view by passing it, with the held controller, to PageBody.
 */
package com.garvovia.app.ui.main

import androidx.compose.runtime.Composable
import androidx.navigation.NavController
import com.garvovia.app.data.PageView

internal class PageScreenContent(private val nav: NavController) {
    @Composable
    fun invoke(p: PageView) {
        PageBody(p, nav)
    }
}
