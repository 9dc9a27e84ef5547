/*
 * Downloads the report's PNG card from /api/card/<id>.png as matrica-sudby.png through
 * openSiteFile.
 */
package com.garvovia.app.ui.tools

import android.content.Context

import androidx.compose.runtime.MutableState

import com.garvovia.app.data.ApiError
import com.garvovia.app.data.MatrixReport
import com.garvovia.app.ui.components.openSiteFile

internal suspend fun saveMatrixCard(
    context: Context,
    report: MatrixReport,
    fileError: MutableState<String?>,
) {
    try {
        openSiteFile(
            context,
            "/api/card/${report.id}.png",
            "matrica-sudby.png",
            "image/png"
        )
    } catch (e: ApiError) {
        // Only ApiError is shown through fileError; other exceptions propagate to the caller.
        fileError.value = e.message
    }
}
