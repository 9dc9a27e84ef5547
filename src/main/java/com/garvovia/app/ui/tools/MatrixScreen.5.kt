package com.garvovia.app.ui.tools

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvovia.app.data.Highlight
import com.garvovia.app.ui.theme.Palette
import com.garvovia.app.ui.theme.Type

// Lays out the highlight cards two per row; a lone card in the last row is balanced by a spacer.
@Composable
private fun Highlights(list: List<Highlight>) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Five highlights give rows of 2, 2 and 1. An empty list draws nothing.
        list.chunked(2).forEach { pair ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                pair.forEach { KeyCard(it, Modifier.weight(1f)) }
                // The equal-weight spacer holds the lone card to half the row width, matching the
                // cards above; without it the card would stretch across the full row.
                if (pair.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}

@Composable
private fun KeyCard(h: Highlight, modifier: Modifier) {
    val shape = RoundedCornerShape(16.dp)
    // Clipping comes before the background so the fill follows the rounded corners. Padding comes
    // after the border so the content sits inside the outline.
    Column(
        modifier = modifier.clip(shape).background(Palette.card)
            .border(1.dp, Palette.cardLine, shape).padding(12.dp)
    ) {
        // minLines equal to maxLines fixes the label at two lines, so cards side by side keep
        // their rings and titles level whatever the label length. The title below does the same.
        Text(h.label, style = Type.caption, maxLines = 2, minLines = 2)
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            ArcanaRing(h.n, 40.dp)
            Spacer(Modifier.width(10.dp))
            Text(
                h.title, modifier = Modifier.weight(1f),
                style = Type.h3.copy(fontSize = 18.sp, lineHeight = 21.sp),
                maxLines = 2, minLines = 2, overflow = TextOverflow.Ellipsis
            )
        }
        Spacer(Modifier.height(6.dp))
        Text(
            "«${h.archetype}»",
            style = Type.caption.copy(fontStyle = FontStyle.Italic),
            maxLines = 1, overflow = TextOverflow.Ellipsis
        )
    }
}
