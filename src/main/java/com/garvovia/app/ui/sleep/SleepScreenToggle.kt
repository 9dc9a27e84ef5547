/*
 * Click handler bound to one track: it captures the track and the screen state it needs, and
 * forwards them to playTrack when invoked.
 */
package com.garvovia.app.ui.sleep

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.session.MediaController
import com.garvovia.app.GarvoviaApp
import com.garvovia.app.sleep.SleepCategory
import com.garvovia.app.sleep.SleepTrack
import kotlinx.coroutines.CoroutineScope

class SleepScreenToggle(
    private val shown: SleepTrack,
    private val controller: MutableState<MediaController?>,
    private val app: GarvoviaApp,
    private val scope: CoroutineScope,
    private val selectedId: MutableState<String?>,
    private val busy: MutableState<String?>,
    private val error: MutableState<String?>,
    private val categories: List<SleepCategory>,
    private val savedTick: MutableIntState,
    private val currentId: MutableState<String?>,
) : () -> Unit {
  /**
   * Every call forwards the same captured objects; playTrack reads the state holders at call time, so
   * it sees their current values rather than the values from construction.
   */
  override fun invoke() =
    playTrack(shown, controller, app, scope, selectedId, busy, error, categories, savedTick, currentId)
}
