/*
 * Draws a page's call to action inside a column: its text, then a button that opens the action's
 * link through the given callback.
 */
package com.garvovia.app.ui.main

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garvovia.app.data.PageCta
import com.garvovia.app.ui.components.CtaButton
import com.garvovia.app.ui.components.Text
import com.garvovia.app.ui.theme.Type

@Composable
internal fun ColumnScope.CtaContent(cta: PageCta, open: (String) -> Unit) {
    Text(cta.text, style = Type.bodyInk)
    // The 12 dp top padding keeps the button apart from the text above it in the column.
    CtaButton(
        cta.button,
        onClick = { open(cta.href) },
        modifier = Modifier.padding(top = 12.dp),
    )
}
