package com.garvovia.app.ui.tools

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.garvovia.app.data.AstroPairReport

internal class AstroPairAspects(
    private val report: AstroPairReport,
) : Function2<Composer, Int, Unit> {
    /**
     * Skips when the two low flag bits equal 2 and the composer is skipping.
     */
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) { if ((changed and 0b0011) == 2 && composer.skipping) { composer.skipToGroupEnd(); return }
        if (isTraceInProgress()) { traceEventStart(30830626, changed, -1, "com.garvovia.app.ui.tools.AstroPairScreen.<anonymous>.<anonymous> (AstrologyScreen.kt:261)") }
        // One card per aspect, in list order. An empty list draws nothing.
        for (note in report.aspects) { CardItem(title = note.title, desc = "Орбис ${orb(note.orb)}°", text = note.text) }
        if (isTraceInProgress()) { traceEventEnd() }
    }
}
