/*
 * Opens the site file at href as a PDF, storing an ApiError's message in fileError; other
 * exceptions reach the caller.
 */
package com.garvovia.app.ui.tools

import android.content.Context
import androidx.compose.runtime.MutableState
import com.garvovia.app.data.ApiError
import com.garvovia.app.ui.components.openSiteFile

internal suspend fun openMatrixPdf(
  context: Context,
  href: String,
  fileError: MutableState<String?>,
) {
  try {
    openSiteFile(context, href, "matrica-sudby.pdf", "application/pdf")
  } catch (error: ApiError) {
    fileError.value = error.message
  }
}
