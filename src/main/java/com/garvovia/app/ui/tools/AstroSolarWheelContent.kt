package com.garvovia.app.ui.tools

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.garvovia.app.data.AstroSolarReport
import com.garvovia.app.ui.components.SvgChart
import com.garvovia.app.ui.components.SvgStyles

/**
 * Draws only the wheel chart, with the wheel style.
 */
internal class AstroSolarWheelContent(private val report: AstroSolarReport) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(p1: ColumnScope) {
        SvgChart(report.wheel, SvgStyles.WHEEL)
    }
}
