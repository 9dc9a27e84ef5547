/*
 * Renders the action pills under a matrix report; every action runs on the caller's coroutine
 * scope, and the file action is given the shared fileError state.
 */
package com.garvovia.app.ui.tools

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.garvovia.app.data.MatrixReport
import com.garvovia.app.ui.components.GhostPill
import com.garvovia.app.ui.main.Routes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun MatrixReportButtons(
  report: MatrixReport,
  pair: Boolean,
  scope: CoroutineScope,
  context: Context,
  nav: NavController,
  fileError: MutableState<String?>,
) {
  // The share pill appears only when the report carries share data, whether or not it is a pair
  // report.
  report.share?.let { share ->
    GhostPill(text = "Поделиться", onClick = { scope.launch { shareMatrixCard(context, share) } }, bold = true)
  }
  // Pair reports skip the matrix card and the link that reopens the destiny-matrix tool with
  // mode=pair.
  if (!pair) {
    GhostPill(
      text = "Карточка матрицы",
      onClick = { scope.launch { saveMatrixCard(context, report, fileError) } },
    )
    GhostPill(
      text = "Проверить совместимость с ним или с ней",
      onClick = { nav.navigate(Routes.tool("destiny-matrix", "?mode=pair")) },
    )
  }
}
