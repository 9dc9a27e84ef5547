package com.garvovia.app.ui.tools

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.garvovia.app.data.AstroSolarReport
import com.garvovia.app.ui.theme.Type

internal class AstroSolarKeysContent(private val report: AstroSolarReport) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Each key becomes its own dash-prefixed line, and an empty list draws nothing.
        report.keys.forEach { line ->
            Text(text = "— $line", style = Type.body, modifier = Modifier.padding(vertical = 4.dp))
        }
    }
}
