/*
 * Runs the repository's bulk download and maps its callbacks and outcome onto screen state.
 */
package com.garvovia.app.ui.sleep

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.garvovia.app.GarvoviaApp
import com.garvovia.app.data.ApiError
import com.garvovia.app.sleep.SleepCategory

/** Скачать всё с прогрессом; ошибку API показываем; в конце сбрасываем прогресс и обновляем счётчик сохранённого. */
suspend fun downloadAllWithProgress(
  app: GarvoviaApp,
  all: List<SleepCategory>,
  progress: MutableState<Pair<Int, Int>?>,
  error: MutableState<String?>,
  savedTick: MutableIntState,
) {
  try {
    // The callback sets progress to a (done, total) pair; for example, it becomes 3 to 10 after
    // three of ten items.
    app.sleep.downloadAll(all) { done, total -> progress.value = done to total }
  } catch (e: ApiError) {
    // Only ApiError is caught; other exceptions, including cancellation, propagate once the
    // finally block has run.
    error.value = e.message
  } finally {
    progress.value = null
    // Incremented even on failure or cancellation, so readers of the saved count refresh whatever
    // finished before the stop.
    savedTick.intValue++
  }
}
