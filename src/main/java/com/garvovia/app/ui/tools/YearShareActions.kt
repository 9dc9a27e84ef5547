/*
 * Shows the pills beneath a year result. Sharing and saving run in the caller's coroutine scope,
 * while the compatibility pill navigates straight away. A save that fails with ApiError writes its
 * message into the caller's fileError state instead of propagating.
 */
package com.garvovia.app.ui.tools

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.garvovia.app.data.ApiError
import com.garvovia.app.data.YearResult
import com.garvovia.app.ui.components.GhostPill
import com.garvovia.app.ui.components.openSiteFile
import com.garvovia.app.ui.components.shareCard
import com.garvovia.app.ui.main.Routes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun YearShareActions(
    result: YearResult,
    scope: CoroutineScope,
    context: Context,
    nav: NavController,
    fileError: MutableState<String?>,
) {
    // The share pill is drawn only when the result carries share data.
    result.share?.let { share ->
        GhostPill("Поделиться", onClick = { scope.launch { shareYearCard(context, share) } }, bold = true)
    }
    GhostPill("Сохранить карточку", {
        scope.launch {
            try {
                // For year 2025 the saved file is named moy-2025-god.png.
                openSiteFile(context, result.card, "moy-${result.year}-god.png", "image/png")
            } catch (ex: ApiError) {
                fileError.value = ex.message
            }
        }
    })
    GhostPill("Проверить совместимость с ним или с ней", {
        // Opens the destiny-matrix tool with the query suffix that selects pair mode.
        nav.navigate(Routes.tool("destiny-matrix", "?mode=pair"))
    })
}
