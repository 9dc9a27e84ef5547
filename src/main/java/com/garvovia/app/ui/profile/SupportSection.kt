/*
 * Renders a support heading and a full-width pill that navigates the held NavController to the
 * "support" route; Content is a ColumnScope extension, so it is called inside a Column.
 */
package com.garvovia.app.ui.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

import com.garvovia.app.ui.components.GhostPill
import com.garvovia.app.ui.components.Text
import com.garvovia.app.ui.theme.Type

/**
 * The controller is only used inside the click handler, so navigation happens when the pill is
 * tapped, not when the section is built.
 */
class SupportSection(private val nav: NavController) {

    @Composable
    fun ColumnScope.Content() {
        Text("Поддержка", style = Type.body)
        GhostPill(
            text = "Написать в поддержку",
            onClick = { nav.navigate("support") },
            full = true
        )
    }
}
