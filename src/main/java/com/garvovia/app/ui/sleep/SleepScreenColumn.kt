/*
 * Column body of the sleep screen: a composable lambda object that holds every piece of screen
 * state and, when invoked, hands it to SleepScreenContent, which Show renders according to the
 * loading state of list. The content lambda is created through rememberComposableLambda, so
 * recompositions reuse the same instance instead of building a new one. The surrounding trace
 * calls run only while a trace is being recorded.
 */
package com.garvovia.app.ui.sleep

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaController
import com.garvovia.app.GarvoviaApp
import com.garvovia.app.sleep.SleepAnswer
import com.garvovia.app.sleep.SleepCategory
import com.garvovia.app.sleep.SleepTrack
import com.garvovia.app.ui.components.Remote
import com.garvovia.app.ui.components.Show
import kotlinx.coroutines.CoroutineScope

/**
 * Plain values such as shown, hasVideo or picture are fixed per instance, so changing them
 * requires a new SleepScreenColumn, while the MutableState holders and snapshot maps let the
 * content read and write live state.
 */
class SleepScreenColumn(
    private val list: Remote<SleepAnswer>,
    private val shownCategory: SleepCategory?,
    private val shown: SleepTrack?,
    private val hasVideo: Boolean,
    private val video: ExoPlayer,
    private val app: GarvoviaApp,
    private val scope: CoroutineScope,
    private val categories: List<SleepCategory>,
    private val picture: String?,
    private val layers: SnapshotStateMap<String, ExoPlayer>,
    private val context: Context,
    private val playing: MutableState<Boolean>,
    private val currentId: MutableState<String?>,
    private val busy: MutableState<String?>,
    private val full: MutableState<Boolean>,
    private val controller: MutableState<MediaController?>,
    private val selectedId: MutableState<String?>,
    private val error: MutableState<String?>,
    private val savedTick: MutableIntState,
    private val progress: MutableState<Pair<Int, Int>?>,
    private val mix: MutableState<Boolean>,
    private val volumes: SnapshotStateMap<String, Float>,
    private val sheetFor: MutableState<SleepCategory?>,
) : (ColumnScope, Composer, Int) -> Unit {
  override fun invoke(
    p1: ColumnScope,
    p2: Composer,
    p3: Int,
  ) {
    // If the change flags show nothing relevant changed and the composer is skipping, the whole
    // body is skipped; returning without calling Show is valid only because skipToGroupEnd keeps
    // the group structure balanced.
    if ((p3 and 0x11) == 0x10 && p2.skipping) {
      p2.skipToGroupEnd()
      return
    }
    if (isTraceInProgress()) {
      traceEventStart(-1655127423, p3, -0x1, "com.garvovia.app.ui.sleep.SleepScreen.<anonymous> (SleepScreen.kt:276)")
    }
    // Содержимое экрана отрисовывается через Show по состоянию загрузки списка.
    Show(
      list,
      rememberComposableLambda(
        590045292,
        true,
        SleepScreenContent(
          shownCategory,
          shown,
          hasVideo,
          video,
          app,
          scope,
          categories,
          picture,
          layers,
          context,
          playing,
          currentId,
          busy,
          full,
          controller,
          selectedId,
          error,
          savedTick,
          progress,
          mix,
          volumes,
          sheetFor,
        ),
        p2,
        54,
      ),
      p2,
      48,
    )
    // Closes the trace section opened above; both checks use isTraceInProgress, so start and end
    // stay paired.
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}
