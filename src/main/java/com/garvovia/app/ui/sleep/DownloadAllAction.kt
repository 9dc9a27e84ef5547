/*
 * Callable used as a click handler that starts a bulk download of all categories in the given
 * coroutine scope.
 */
package com.garvovia.app.ui.sleep

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.garvovia.app.GarvoviaApp
import com.garvovia.app.sleep.SleepCategory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class DownloadAllAction(
    val all: List<SleepCategory>,
    val scope: CoroutineScope,
    val progress: MutableState<Pair<Int, Int>?>,
    val error: MutableState<String?>,
    val app: GarvoviaApp,
    val savedTick: MutableIntState,
) : () -> Unit {
  override fun invoke() {
    // Returns at once; the launched coroutine reports through progress, error and savedTick, and
    // it stops if the scope is cancelled.
    scope.launch { downloadAllWithProgress(app, all, progress, error, savedTick) }
  }
}
