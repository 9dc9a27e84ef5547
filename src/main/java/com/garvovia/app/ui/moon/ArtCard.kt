/*
 * The moon card of the feed and the calendar: a dark plate with faint background art, a small
 * heading, the moon disc of the day beside its title, then the caller's content.
 */
package com.garvovia.app.ui.moon

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.garvovia.app.data.MoonDayInfo
import com.garvovia.app.ui.components.Art
import com.garvovia.app.ui.components.Caps
import com.garvovia.app.ui.components.MoonDisc
import com.garvovia.app.ui.components.Text
import com.garvovia.app.ui.theme.Type

/** Карточка с фоновой картинкой: заголовок, диск Луны дня и содержимое. */
@Composable
fun ArtCard(
    art: String,
    eyebrow: String,
    title: String,
    day: MoonDayInfo,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The same shape is used by both clip and border, so the 1 dp outline follows exactly the 22
    // dp corners that the gradient background is cut to.
    val shape = RoundedCornerShape(22.dp)
    // Box draws its children in order: the background art first, then the column on top of it, so
    // the text and the disc are painted over the picture.
    Box(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(Brush.linearGradient(listOf(Color(0xFF152240), Color(0xFF0D172E))))
            .border(1.dp, Color(0x40BDF5EA), shape),
    ) {
        // The art is pinned to the top-end corner and placed before the Column, so it always sits
        // behind the heading.
        Art(art, Modifier.align(Alignment.TopEnd).padding(end = 4.dp))
        Column(Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Caps(eyebrow)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                // Phase and angle both come from the same MoonDayInfo as the title line, so the
                // disc and its caption always describe the same day.
                MoonDisc(day.phase, day.angle, diameter = 56.dp)
                Column {
                    Text(title, style = Type.h2)
                    // day.lit is printed as is with a percent sign after it, so a value of 73
                    // shows as «Освещено 73%».
                    Text("Освещено ${day.lit}% · Луна в знаке ${day.signTitle}", style = Type.caption)
                }
            }
            // The caller's content runs inside this Column's scope, so it keeps the 18 dp padding
            // and the 8 dp spacing between rows.
            content()
        }
    }
}
