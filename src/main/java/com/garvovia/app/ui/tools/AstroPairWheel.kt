package com.garvovia.app.ui.tools

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.garvovia.app.data.AstroPairPerson
import com.garvovia.app.ui.components.SvgChart
import com.garvovia.app.ui.components.SvgStyles

internal class AstroPairWheel(
    private val person: AstroPairPerson,
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(
        panel: ColumnScope,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        var `$dirty` = `$changed`
        // Skips only when the flags are exactly 0x10 in these bits and the composer is skipping.
        if ((`$dirty` and 0x11) == 0x10 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    1032347607,
                    `$dirty`,
                    -1,
                    "com.garvovia.app.ui.tools.AstroPairScreen.<anonymous>.<anonymous>.<anonymous> (AstrologyScreen.kt:256)",
                )
            }
            // The ColumnScope receiver is not used. Only this person's wheel SVG is drawn, with
            // the shared wheel styles.
            SvgChart(
                svg = person.wheel,
                styles = SvgStyles.WHEEL,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
