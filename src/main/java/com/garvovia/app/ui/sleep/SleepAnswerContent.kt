/*
 * Renders one sleep answer as a column: a player card for the shown track, an error line, a timer
 * row, a download row, a mix switch with per-sound volume sliders, and a category grid. All state
 * comes from the constructor as shared Compose state holders, so the callbacks built here change
 * the state read by the rest of the screen, and this column recomposes when they change. Actual
 * playback, downloading and layer handling are left to the helper functions these callbacks call.
 */
package com.garvovia.app.ui.sleep

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaController
import com.garvovia.app.GarvoviaApp
import com.garvovia.app.sleep.SleepAnswer
import com.garvovia.app.sleep.SleepCategory
import com.garvovia.app.sleep.SleepTrack
import com.garvovia.app.ui.components.ErrorText
import com.garvovia.app.ui.components.Text
import com.garvovia.app.ui.practices.VolumeLine
import com.garvovia.app.ui.theme.Palette
import com.garvovia.app.ui.theme.Type
import kotlinx.coroutines.launch

/**
 * The state holders come from SleepScreen, so the callbacks built here change the state read by
 * the rest of the screen.
 */
@Composable
internal fun SleepAnswerContent(
    answer: SleepAnswer,
    shownCategory: SleepCategory?,
    shown: SleepTrack?,
    hasVideo: Boolean,
    video: ExoPlayer?,
    app: GarvoviaApp,
    scope: kotlinx.coroutines.CoroutineScope,
    categories: List<SleepCategory>,
    picture: String,
    layers: SnapshotStateMap<String, ExoPlayer>,
    context: android.content.Context,
    playing: androidx.compose.runtime.MutableState<Boolean>,
    currentId: androidx.compose.runtime.MutableState<String?>,
    busy: androidx.compose.runtime.MutableState<String?>,
    full: androidx.compose.runtime.MutableState<Boolean>,
    controller: androidx.compose.runtime.MutableState<MediaController?>,
    selectedId: androidx.compose.runtime.MutableState<String?>,
    error: androidx.compose.runtime.MutableState<String?>,
    savedTick: androidx.compose.runtime.MutableIntState,
    progress: androidx.compose.runtime.MutableState<Pair<Int, Int>?>,
    mix: androidx.compose.runtime.MutableState<Boolean>,
    volumes: SnapshotStateMap<String, Float>,
    sheetFor: androidx.compose.runtime.MutableState<SleepCategory?>,
) {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                        // The inline video player is passed only when video exists and full-screen
                        // mode is off; otherwise the card gets null.
                        val player = if (full.value || !hasVideo) null else video
                        // The card shows playing only if playback is on and currentId matches the
                        // shown track, and busy only if busy holds that same id. The play lambda
                        // is rebuilt only when shown, app, scope or categories change; the state
                        // holders it receives are read when it runs.
                        PlayerCard(shown, shownCategory?.title ?: "", playing.value && currentId.value == shown?.id, busy.value != null && busy.value == shown?.id, player, remember(shown, app, scope, categories) { { playTrack(shown, controller, app, scope, selectedId, busy, error, categories, savedTick, currentId) } }, { full.value = true }, picture)
                        ErrorText(error.value)
                        TimerRow()
                        val cats = answer.categories
                        // Reading savedTick here makes a change to the tick recompose this line
                        // and rerun the offline check.
                        val allSaved = savedTick.intValue >= 0 && app.sleep.offline(cats)
                        val downloading = progress.value
                        // Integer division truncates, e.g. 3,500,000 bytes / 1,048,576 gives 3.
                        val totalMb = cats.sumOf { c -> c.tracks.sumOf { it.bytes } } / (1024 * 1024)
                        DownloadRow(allSaved, downloading, totalMb, remember(cats, scope, app) {
                            {
                                // A non-null progress means a download is already running, so
                                // further taps do nothing.
                                if (progress.value == null) {
                                    error.value = null
                                    // Progress is set before the coroutine starts, so a second
                                    // quick tap is already blocked; e.g. categories with 3 and 4
                                    // tracks give 0 to 7.
                                    progress.value = 0 to cats.sumOf { it.tracks.size }
                                    scope.launch { downloadAllWithProgress(app, cats, progress, error, savedTick) }
                                }
                            }
                        })
                        // Tapping anywhere on the row toggles mixing, the same as the switch, and
                        // turning it off drops every layer player.
                        Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Color(0x14FFFFFF)).clickable(onClick = remember { { mix.value = !mix.value; if (!mix.value) dropLayers(layers) } }).padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text("Смешивать звуки", Modifier.weight(1f), style = Type.bodyInk)
                            Switch(mix.value, remember { { v: Boolean -> mix.value = v; if (!v) dropLayers(layers) } }, colors = SwitchDefaults.colors(checkedThumbColor = Color(0xFF0A0E1A), checkedTrackColor = Palette.accent))
                        }
                        if (mix.value && layers.isNotEmpty()) {
                            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Color(0x14FFFFFF)).padding(horizontal = 16.dp, vertical = 8.dp)) {
                                // substringBefore gives the whole id when it has no '-', e.g.
                                // "rain-2" becomes "rain" and "rain" stays "rain".
                                val baseId = currentId.value?.substringBefore('-')
                                // The main track gets a slider only while it is playing.
                                if (playing.value && baseId != null) {
                                    val name = cats.firstOrNull { it.id == baseId }?.title ?: ""
                                    // the "" key holds the volume of the main track
                                    val v = volumes[""] ?: 1f
                                    // The volume is always stored, but it only reaches playback
                                    // when a controller exists.
                                    VolumeLine(name, v, remember { { nv: Float -> volumes[""] = nv; controller.value?.volume = nv } })
                                }
                                for ((id, player) in layers) {
                                    val name = cats.firstOrNull { it.id == id }?.title ?: ""
                                    val v = volumes[id] ?: 1f
                                    // Keying on id and player gives each row a lambda bound to its
                                    // own layer.
                                    VolumeLine(name, v, remember(id, player) { { nv: Float -> volumes[id] = nv; player.volume = nv } })
                                }
                            }
                        }
                        // When nothing plays, no base category is passed, so the grid marks none
                        // as the main one.
                        val onBaseId = if (playing.value) currentId.value?.substringBefore('-') else null
                        // The layer ids are copied into a plain set, so the grid gets a fixed set
                        // rather than the live map.
                        CategoryGrid(cats, onBaseId, shown?.category, layers.keys.toSet(), remember(app, scope, categories, context) { { c: SleepCategory -> tapCategory(layers, scope, mix, sheetFor, currentId, playing, controller, app, selectedId, busy, error, categories, savedTick, context, c) } })
        }
    }
