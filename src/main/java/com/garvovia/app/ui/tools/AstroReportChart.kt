package com.garvovia.app.ui.tools

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.garvovia.app.data.AstroReport
import com.garvovia.app.ui.components.SvgChart
import com.garvovia.app.ui.components.SvgStyles

internal class AstroReportChart(
    private val report: AstroReport,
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
                    -1806544588,
                    `$dirty`,
                    -1,
                    "com.garvovia.app.ui.tools.AstroReportScreen.<anonymous>.<anonymous> (AstrologyScreen.kt:392)",
                )
            }
            // The ColumnScope receiver is not used. Only the report's wheel SVG is drawn, with the
            // shared wheel styles.
            SvgChart(
                svg = report.wheel,
                styles = SvgStyles.WHEEL,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
