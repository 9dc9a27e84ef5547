package com.garvovia.app.ui.tools

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garvovia.app.data.MatrixReport
import com.garvovia.app.ui.components.GhostPill
import com.garvovia.app.ui.components.Panel
import com.garvovia.app.ui.components.AppIcons
import com.garvovia.app.ui.theme.Palette
import com.garvovia.app.ui.theme.Type

// Panel listing each locked section with its teaser and an open action,
// followed by the upsell text when the report has offers.
@Composable
private fun LockedPanel(report: MatrixReport, onOpen: (String) -> Unit) {
    Panel {
        Text("Закрытые разделы", style = Type.h2)
        Spacer(Modifier.height(8.dp))
        // Rows are shown in title order, whatever order the report holds them in. The divider goes
        // only between rows, never above the first.
        report.locked.sortedBy { it.title }.forEachIndexed { idx, sec ->
            if (idx > 0) HorizontalDivider(color = Palette.line)
            Row(Modifier.fillMaxWidth().padding(vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Icon(AppIcons.lock, null, modifier = Modifier.size(20.dp), tint = Palette.mist)
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text(sec.title, style = Type.label.copy(color = Palette.ink))
                    // A blank teaser is skipped, so that row shows only its title.
                    if (sec.teaser.isNotBlank())
                        Text(sec.teaser, style = Type.small)
                }
                Spacer(Modifier.width(8.dp))
                // The click lambda is remembered per onOpen and section, so the pill gets the same
                // instance across recompositions until either changes. It passes the section's buy
                // value, not its title.
                GhostPill("Открыть", onClick = remember(onOpen, sec) { { onOpen(sec.buy) } })
            }
        }
        // The upsell block appears only when offers exist. A non-null pairId switches both texts
        // to the couple-compatibility wording.
        if (report.offers.isNotEmpty()) {
            Spacer(Modifier.height(10.dp))
            Text(
                if (report.pairId != null) "Открой всю совместимость" else "Открой всю матрицу",
                style = Type.h3,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                if (report.pairId != null) {
                    "Образ пары, деньги и быт, чувства и конфликты, задача и кармический хвост, " +
                        "предназначение союза и толкование общей матрицы."
                } else {
                    "Деньги, любовь, предназначение, род, карта здоровья и прогноз на каждый " +
                        "год жизни — в одном отчёте и PDF."
                },
                style = Type.small,
            )
        }
    }
}
