package com.garvovia.app.ui.sleep

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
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
 * Содержимое колонки экрана сна: выводит тело экрана по состоянию загрузки списка.
 */
internal class SleepScreenContent(
    private val list: Remote<SleepAnswer>,
    private val shown: SleepTrack,
    private val shownCategory: SleepCategory?,
    private val video: ExoPlayer,
    private val app: GarvoviaApp,
    private val scope: CoroutineScope,
    private val categories: List<SleepCategory>,
    private val playing: MutableState<Boolean>,
    private val currentId: MutableState<String>,
    private val busy: MutableState<String>,
    private val full: MutableState<Boolean>,
    private val controller: MutableState<MediaController?>,
    private val selectedId: MutableState<String>,
    private val error: MutableState<String?>,
    private val savedTick: MutableIntState,
    private val progress: MutableState<Pair<Int, Int>>,
    private val sheetFor: MutableState<SleepCategory?>,
) : @Composable (ColumnScope.() -> Unit) {
    /**
     * Implementing the composable function type lets an instance go wherever a ColumnScope content
     * lambda is expected. The column receiver itself is never read.
     */
    @Composable
    override fun invoke(screenColumn: ColumnScope) {
        // Each state holder is passed on as the same object, so values the body writes are seen by
        // whoever owns these holders.
        Show(
            state = list,
            content = SleepScreenBody(shown, shownCategory, video, app, scope, categories, playing, currentId, busy, full, controller, selectedId, error, savedTick, progress, sheetFor),
        )
    }
}
