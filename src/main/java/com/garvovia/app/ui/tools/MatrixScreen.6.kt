package com.garvovia.app.ui.tools

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvovia.app.data.MatrixReport
import com.garvovia.app.ui.components.GhostPill
import com.garvovia.app.ui.components.Panel
import com.garvovia.app.ui.components.SvgChart
import com.garvovia.app.ui.components.SvgStyles
import com.garvovia.app.ui.theme.Palette
import com.garvovia.app.ui.theme.Type

/**
 * The number's font size scales with the ring, e.g. a 40.dp ring gives 19.2.sp.
 */
@Composable fun ArcanaRing(number: Int, size: Dp) { Box(Modifier.size(size).clip(CircleShape).border(1.5.dp, Palette.accent, CircleShape), contentAlignment = Alignment.Center) { Text("$number", style = Type.h3.copy(color = Palette.gold, fontSize = (size.value * 0.48f).sp, fontWeight = FontWeight.Bold)) } }

@Composable
private fun MatrixChart(r: MatrixReport, onRing: (String) -> Unit) {
    // Without a matrix view the chart renders nothing, not even the panel.
    val view = r.matrixView ?: return
    // Hit areas are recomputed only when the SVG text changes, not on every recomposition.
    val hits = remember(view.svg) { com.garvovia.app.ui.components.matrixHits(view.svg) }
    // Keyed on the SVG too, so a new chart drops a selection that may not exist in it.
    var sel by remember(view.svg) { mutableStateOf<String?>(null) }
    Panel(padding = 10.dp) {
        // tapping the selected point again clears the selection
        SvgChart(view.svg, SvgStyles.MATRIX, hits = hits, selectedKey = sel, onHit = { sel = if (it == sel) null else it })
        // details of the selected node, or a hint when none is selected
        val n = sel?.let { k -> view.nodes[k] }
        // A selected key missing from nodes falls back to the hint text.
        if (n != null) {
            Column(Modifier.fillMaxWidth().padding(top = 8.dp).clip(RoundedCornerShape(12.dp)).background(Palette.panel2).border(1.dp, Palette.lineStrong, RoundedCornerShape(12.dp)).padding(12.dp)) {
                Text(n.label, style = Type.small); Text("${n.n} — ${n.title}", style = Type.h3); Text("«${n.archetype}»", style = Type.small.copy(color = Palette.accent))
            }
        } else Text("Нажми на любую точку, чтобы увидеть её аркан.", style = Type.small, modifier = Modifier.padding(start = 6.dp, top = 6.dp))
        // Shown only while the ring is closed and a chip label exists; the tap passes the buy
        // value of the locked entry with id "forecast", or "t2" when no such entry exists.
        if (!view.ringOpen && view.ringChip != null) { Spacer(Modifier.height(8.dp)); GhostPill(view.ringChip, onClick = { onRing(r.locked.firstOrNull{it.id=="forecast"}?.buy ?: "t2") }, locked = true) }
    }
}
