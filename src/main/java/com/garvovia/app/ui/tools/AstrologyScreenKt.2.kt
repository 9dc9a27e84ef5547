package com.garvovia.app.ui.tools

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvovia.app.data.AstroPosition
import com.garvovia.app.ui.theme.Palette
import com.garvovia.app.ui.theme.Type

// Table of planet positions; the house column is shown only when houses is true.
@Composable
internal fun PositionsTable(planets: List<AstroPosition>, extra: List<AstroPosition>, houses: Boolean) {
    val shape = RoundedCornerShape(12.dp)
    Column(Modifier.fillMaxWidth().clip(shape).border(1.dp, Palette.line, shape)) {
        val headers = listOf("Планета", "Знак", "Градус") + if (houses) listOf("Дом") else emptyList()
        Row(Modifier.fillMaxWidth().background(Color(0xFF1A1233)).padding(horizontal = 12.dp, vertical = 8.dp)) {
            // The first column gets weight 1.3 and the rest 1, the same weights as each data row,
            // so header cells line up with the values below them.
            headers.forEachIndexed { i, h ->
                Text(
                    h,
                    style = Type.small.copy(fontSize = 13.sp),
                    modifier = Modifier.weight(if (i == 0) 1.3f else 1f),
                )
            }
        }
        (planets + extra).forEach { p ->
            HorizontalDivider(color = Palette.line)
            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp)) {
                // A blank short name falls back to the full title.
                Text(
                    if (p.short.isBlank()) p.title else p.short,
                    style = Type.label.copy(color = Palette.ink),
                    modifier = Modifier.weight(1.3f),
                )
                Text(p.signTitle, style = Type.body.copy(fontSize = 15.sp), modifier = Modifier.weight(1f))
                // A retrograde position gets " R" after its degree, for example "12°" becomes "12°
                // R".
                Text(p.degree + if (p.retro) " R" else "", style = Type.body.copy(fontSize = 15.sp), modifier = Modifier.weight(1f))
                // This check must match the header list. Otherwise rows would have one cell more
                // or fewer than the header, and the columns would shift.
                if (houses) {
                    // A position without a house shows a dash, so the cell is never empty.
                    Text(p.house?.toString() ?: "—", style = Type.body.copy(fontSize = 15.sp), modifier = Modifier.weight(1f))
                }
            }
        }
    }
}
