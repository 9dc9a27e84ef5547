/*
 * Shows a full-width aura chart for a report and opens a full-screen dialog with a zoomable,
 * pannable copy when it is clicked. The open flag lives in the card's composition. The zoom state
 * lives inside the dialog content, so it is dropped whenever the dialog closes.
 */
package com.garvovia.app.ui.tools

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.garvovia.app.data.HdReport

class HdReportCard(
    private val report: HdReport
) {

    @Composable
    operator fun ColumnScope.invoke() {
        // Holding the flag in remembered MutableState means the click triggers recomposition,
        // which shows the dialog, and the value survives later recompositions.
        var isDialogOpen = remember { mutableStateOf(false) }
        AuraChart(
            report = report,
            modifier = Modifier.fillMaxWidth()
                .clickable{ isDialogOpen.value = true }
        )

        if (isDialogOpen.value) {
            // Turning off the platform default width lets the dark backdrop and chart span the
            // whole screen instead of a narrow dialog box.
            Dialog(
                onDismissRequest =  {isDialogOpen.value = false },
                properties = DialogProperties(
                    usePlatformDefaultWidth = false
                )
            ){
                // These are remembered inside the dialog, so they leave composition when it closes
                // and every reopening starts at scale 1 and zero offset.
                var scale = remember { mutableStateOf(1f) }
                var offset = remember { mutableStateOf(Offset.Zero) }
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color(0xF205122A))
                        .pointerInput(Unit) {
                            // Each gesture multiplies the scale by the zoom factor and clamps it
                            // to 1..5. For example, scale 4 with zoom 1.5 gives 6, which is stored
                            // as 5.
                            detectTransformGestures { _, pan, zoom, _ ->
                                scale.value = (scale.value * zoom).coerceIn(1f, 5f)
                                // At scale 1 the offset snaps back to zero so the unzoomed chart
                                // stays centred. Pans only accumulate while zoomed in.
                                offset.value = if (scale.value == 1f) {
                                    Offset.Zero
                                } else {
                                    offset.value + pan
                                }
                            }
                        }
                        // A tap closes the dialog only while the chart is not zoomed in
                        .clickable {
                            if (scale.value == 1f) {
                                isDialogOpen.value = false
                            }
                        },
                    contentAlignment = Alignment.Center
                ) {
                    // graphicsLayer scales and shifts the chart only when drawing, so its layout
                    // size stays full width while the visible image grows about its centre and
                    // moves by the accumulated offset.
                    AuraChart(
                        report = report,
                        modifier = Modifier
                            .fillMaxWidth()
                            .graphicsLayer(
                                scaleX = scale.value,
                                scaleY = scale.value,
                                translationX = offset.value.x,
                                translationY = offset.value.y
                            )
                    )
                }
            }
        }
    }
}
