/*
 * Opens the given href as a PDF. An ApiError's message is written to fileError, and any other
 * exception propagates.
 */
package com.garvovia.app.ui.tools

import android.content.Context

import androidx.compose.runtime.MutableState

import com.garvovia.app.data.ApiError
import com.garvovia.app.ui.components.openSiteFile

/** Opens a linked file as a PDF (`application/pdf`). */
internal suspend fun openLinkFile(context: Context, href: String, fileError: MutableState<String?>) {
    try {
        openSiteFile(context, href, "matrica-sudby.pdf", "application/pdf")
    } catch (e: ApiError) {
        fileError.value = e.message
    }
}
