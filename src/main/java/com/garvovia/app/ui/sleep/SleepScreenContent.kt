/*
 * Draws the sleep screen's column from a remote SleepAnswer and the shared playback, download and
 * error state. SleepScreenContent passes the Remote to Show with a SleepScreenBody as the content,
 * and the body is invoked with a SleepAnswer. The body lays out the player card, error text,
 * timer, download row and category grid. Taps, player events and the download coroutine all write
 * to the same MutableState holders that the caller owns. A finished download run bumps savedTick,
 * which makes the offline check run again.
 */
package com.garvovia.app.ui.sleep

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaController
import com.garvovia.app.GarvoviaApp
import com.garvovia.app.data.ApiError
import com.garvovia.app.sleep.SleepAnswer
import com.garvovia.app.sleep.SleepCategory
import com.garvovia.app.sleep.SleepTrack
import com.garvovia.app.ui.components.ErrorText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.ColumnScope
import com.garvovia.app.ui.components.Remote
import com.garvovia.app.ui.components.Show

/**
 * A new instance is built each time SleepScreenContent recomposes, so its plain fields are
 * snapshots, while the MutableState holders stay shared with the caller.
 */
internal class SleepScreenBody(
    private val shown: SleepTrack?,
    private val shownCategory: SleepCategory?,
    private val video: ExoPlayer?,
    private val app: GarvoviaApp,
    private val scope: CoroutineScope,
    private val categories: List<SleepCategory>,
    private val playing: MutableState<Boolean>,
    private val currentId: MutableState<String?>,
    private val busy: MutableState<String?>,
    private val full: MutableState<Boolean>,
    private val controller: MutableState<MediaController?>,
    private val selectedId: MutableState<String?>,
    private val error: MutableState<String?>,
    private val savedTick: MutableIntState,
    private val progress: MutableState<Pair<Int, Int>?>,
    private val sheetFor: MutableState<SleepCategory?>,
) {
    @Composable
    operator fun invoke(answer: SleepAnswer) {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // This list from the answer shadows the constructor's categories; onToggle still
            // passes the constructor's list via this@SleepScreenBody.
            val categories = answer.categories
            // The card shows playing only when currentId matches the shown track. Loading needs a
            // non-null busy equal to the shown id, so a null busy with no track is not loading.
            // While full is true the card gets no video.
            PlayerCard(
                track = shown,
                title = shownCategory?.title ?: "",
                playing =
                    playing.value && currentId.value == shown?.id,
                loading =
                    busy.value != null &&
                        busy.value == shown?.id,
                video = if (full.value) null else video,
                onToggle = { toggle(shown, controller, app, scope, selectedId, busy, error, this@SleepScreenBody.categories, savedTick, currentId) },
                onExpand = { full.value = true },
            )
            ErrorText(error.value)
            TimerRow()
            // Reading savedTick makes this re-evaluate after each download run.
            val offline = savedTick.intValue >= 0 && app.sleep.offline(categories)
            // Sums every track's bytes across all categories and divides by 1,048,576, so
            // 5,242,880 bytes give 5.
            val mb = categories.sumOf { category -> category.tracks.sumOf { it.bytes } } / 1048576
            // A tap while progress is non-null does nothing, so only one run is active at a time.
            // Progress starts at zero of the total track count, so categories with 4 and 6 tracks
            // give 0 to 10.
            DownloadRow(
                offline = offline,
                progress = progress.value,
                totalMb = mb,
                onDownload = {
                    if (progress.value != null) return@DownloadRow
                    error.value = null
                    progress.value = 0 to categories.sumOf { it.tracks.size }
                    scope.launch {
                        try {
                            // Each callback pair replaces progress, which DownloadRow then
                            // displays.
                            app.sleep.downloadAll(categories) { d, t2 ->
                                progress.value = d to t2
                            }
                        } catch (e: ApiError) {
                            error.value = e.message
                        } finally {
                            // Runs on success, on ApiError and on cancellation. Clearing progress
                            // lets a new tap through, and bumping savedTick makes the offline
                            // check run again.
                            progress.value = null
                            savedTick.intValue = savedTick.intValue + 1
                        }
                    }
                },
            )
            // The category comes from the current id's text before the first '-', so "rain-2"
            // gives "rain". An id with no '-' is used whole, and nothing is highlighted while
            // paused.
            CategoryGrid(
                categories = categories,
                playingCategory = if (playing.value) currentId.value?.substringBefore('-') else null,
                active = shown?.category,
                onPick = { sheetFor.value = it },
            )
        }
    }
}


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
    @Composable
    override fun invoke(screenColumn: ColumnScope) {
        // The ColumnScope receiver is not used; the body is always built from this object's
        // fields.
        Show(
            state = list,
            content = SleepScreenBody(shown, shownCategory, video, app, scope, categories, playing, currentId, busy, full, controller, selectedId, error, savedTick, progress, sheetFor),
        )
    }
}
