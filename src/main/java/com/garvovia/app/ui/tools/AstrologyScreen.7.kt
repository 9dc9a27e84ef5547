package com.garvovia.app.ui.tools

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garvovia.app.data.SkyNow
import com.garvovia.app.ui.components.MoonDisc
import com.garvovia.app.ui.theme.Palette
import com.garvovia.app.ui.theme.Type

@Composable
private fun SkyBlock(sky: SkyNow) {
    ToolSection("Небо сегодня") {
        Row(verticalAlignment = Alignment.CenterVertically) {
            MoonDisc(sky.moon.phase, sky.moon.angle, 72.dp)
            Spacer(Modifier.width(14.dp))
            Column {
                Text(sky.moon.phaseTitle + ", освещено " + sky.moon.lit + " %", style = Type.h3)
                Text(sky.moon.phaseText, style = Type.small)
            }
        }
        Spacer(Modifier.height(8.dp))
        Text(sky.moon.text, style = Type.body)
        Spacer(Modifier.height(10.dp))
        for (p in sky.positions) {
            // Top alignment keeps the value level with a wrapped title's first line.
            Row(modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.Top) {
                // Weight 1 gives the title all leftover width, pushing the sign and degree to the
                // row's right edge.
                Text(p.title, style = Type.small, modifier = Modifier.weight(1f))
                // The " R" suffix marks a retrograde position; the if-expression yields an empty
                // string otherwise, so direct positions show only sign and degree.
                Text(p.signTitle + " " + p.degree + if (p.retro) " R" else "", style = Type.label.copy(color = Palette.ink))
            }
        }
        // An empty retro list adds nothing below the positions.
        for (r in sky.retro) {
            Text(r.text, style = Type.small, modifier = Modifier.padding(top = 8.dp))
        }
    }
}
