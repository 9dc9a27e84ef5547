/*
 * Lays out a page's breadcrumb trail inside a flow row as captions in the accent colour, each of
 * which opens its link through the given callback.
 */
package com.garvovia.app.ui.main

import androidx.compose.foundation.clickable
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.garvovia.app.data.PageLink
import com.garvovia.app.ui.components.Text
import com.garvovia.app.ui.theme.Palette
import com.garvovia.app.ui.theme.Type

@Composable
internal fun List<PageLink>.crumbLinks(open: (String) -> Unit) {
    // A separator goes before every crumb except the first, so three crumbs A, B, C come out
    // as A › B › C.
    forEachIndexed { i, c ->
        if (i > 0) Text("›", style = Type.caption.copy(color = Palette.mist))
        Text(
            c.title,
            style = Type.caption.copy(color = Palette.accent),
            modifier = Modifier.clickable { open(c.href) },
        )
    }
}
