package com.garvovia.app.ui.tools

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garvovia.app.data.AstroTransits
import com.garvovia.app.ui.theme.Type

internal class AstroTransitsContent(
    private val transits: AstroTransits,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) { if ((changed and 0b0011) == 2 && composer.skipping) { composer.skipToGroupEnd(); return }
        if (isTraceInProgress()) { traceEventStart(-1214011383, changed, -1, "com.garvovia.app.ui.tools.AstroReportScreen.<anonymous>.<anonymous>.<anonymous> (AstrologyScreen.kt:406)") }
        // The moon line is always drawn, even when there are no transits.
        Text(text = transits.sky.moon.phaseTitle + ". " + transits.sky.moon.text, style = Type.accent, modifier = Modifier)
        // This message is drawn only for an empty list, so the screen is never left with the moon
        // line alone.
        if (transits.items.isEmpty()) { Text(text = "Сегодня точных транзитов к твоей карте нет (орбис 1°): спокойный день без сильных акцентов.", style = Type.body, modifier = Modifier.padding(top = 8.dp)) }
        for (t in transits.items) {
            // Example: orb 0.4, applying, duration "2 дня" reads "Орбис <orb(0.4)>°, сходящийся.
            // Длится примерно 2 дня." The duration is inserted as given.
            CardItem(title = t.title, desc = "Орбис " + orb(t.orb) + "°, " + (if (t.applying) "сходящийся" else "расходящийся") + ". Длится примерно " + t.duration + ".", text = t.text)
        }
        if (isTraceInProgress()) { traceEventEnd() }
    }
}
