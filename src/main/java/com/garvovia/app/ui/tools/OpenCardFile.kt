/*
 * Opens the report's card image from a path built from its id. An ApiError's message goes to
 * fileError, and any other exception reaches the caller.
 */
package com.garvovia.app.ui.tools

import android.content.Context

import androidx.compose.runtime.MutableState

import com.garvovia.app.data.ApiError
import com.garvovia.app.data.MatrixReport
import com.garvovia.app.ui.components.openSiteFile

/** Opens the card PNG (`/api/card/<id>.png`, `image/png`). */
internal suspend fun openCardFile(context: Context, r: MatrixReport, fileError: MutableState<String?>) {
    try {
        openSiteFile(context, "/api/card/${r.id}.png", "matrica-sudby.png", "image/png")
    } catch (e: ApiError) {
        fileError.value = e.message
    }
}
