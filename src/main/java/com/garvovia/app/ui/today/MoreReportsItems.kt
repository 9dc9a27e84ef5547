/*
 * Renders report links as bold pills in a flow row; Content extends FlowRowScope, so it must be
 * called from that row's content lambda, and each tap passes its href to openHref.
 */
package com.garvovia.app.ui.today

import android.content.Context
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavController
import com.garvovia.app.ui.components.GhostPill
import com.garvovia.app.ui.main.openHref

/** "More reports" row content: one pill per report, labelled with its price, opening its link. */
class MoreReportsItems(
    private val items: List<Triple<String, Int, String>>,
    private val nav: NavController,
    private val context: Context,
) {
    @Composable
    fun FlowRowScope.Content() {
        // Each triple is read as label, price, href; for example ("Report", 500, href) shows
        // "Report · 500 ₽".
        items.forEach { (label, price, href) ->
            GhostPill(
                text = "$label \u00b7 $price \u20bd",
                onClick = { nav.openHref(context, href) },
                bold = true,
            )
        }
    }
}
