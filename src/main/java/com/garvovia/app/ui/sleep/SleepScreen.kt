/*
 * The sleep sounds screen. It owns every piece of screen state, connects a MediaController to
 * SleepService (the sounds keep playing with the screen off) and renders the answer of /api/sleep
 * through SleepAnswerContent. Tracks are played from files downloaded by SleepLibrary; in mix mode
 * other categories are laid over the main track on their own players.
 */
package com.garvovia.app.ui.sleep

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.view.TextureView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import coil.compose.AsyncImage
import com.garvovia.app.GarvoviaApp
import com.garvovia.app.data.ApiError
import com.garvovia.app.garvovia
import com.garvovia.app.sleep.SleepAnswer
import com.garvovia.app.sleep.SleepCategory
import com.garvovia.app.sleep.SleepService
import com.garvovia.app.sleep.SleepTimer
import com.garvovia.app.sleep.SleepTrack
import com.garvovia.app.ui.components.Caption
import com.garvovia.app.ui.components.ChoiceChip
import com.garvovia.app.ui.components.CtaButton
import com.garvovia.app.ui.components.OutlineButton
import com.garvovia.app.ui.components.Panel
import com.garvovia.app.ui.components.ScreenColumn
import com.garvovia.app.ui.components.Show
import com.garvovia.app.ui.components.Text
import com.garvovia.app.ui.components.rememberRemote
import com.garvovia.app.ui.theme.Palette
import com.garvovia.app.ui.theme.Type
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Варианты таймера сна, в минутах. */
private val TIMER_MINUTES = listOf(15, 30, 60)

@Composable
fun SleepScreen() {
    val context = LocalContext.current
    val app = context.garvovia
    val scope = rememberCoroutineScope()
    val list = rememberRemote(Unit) { app.api.decode(SleepAnswer.serializer(), app.api.get("/api/sleep")) }

    val playing = remember { mutableStateOf(false) }
    val currentId = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf<String?>(null) }
    val full = remember { mutableStateOf(false) }
    val controller = remember { mutableStateOf<MediaController?>(null) }
    val selectedId = remember { mutableStateOf(app.sleep.lastTrack) }
    val error = remember { mutableStateOf<String?>(null) }
    val savedTick = remember { mutableIntStateOf(0) }
    val progress = remember { mutableStateOf<Pair<Int, Int>?>(null) }
    val mix = remember { mutableStateOf(false) }
    val volumes = remember { mutableStateMapOf<String, Float>() }
    val sheetFor = remember { mutableStateOf<SleepCategory?>(null) }
    val layers = remember { mutableStateMapOf<String, ExoPlayer>() }

    // Плеер живёт в SleepService; экран подключается к нему контроллером и слушает, что играет.
    DisposableEffect(Unit) {
        val future = MediaController.Builder(context, SessionToken(context, ComponentName(context, SleepService::class.java))).buildAsync()
        future.addListener({
            val c = runCatching { future.get() }.getOrNull() ?: return@addListener
            c.addListener(SleepPlayerListener(playing, currentId))
            playing.value = c.isPlaying
            currentId.value = c.currentMediaItem?.mediaId?.removeSuffix(".mp3")
            controller.value = c
        }, context.mainExecutor)
        FutureReleaser(future)
    }
    DisposableEffect(Unit) { LayersReleaseEffect(layers) }

    val categories = list.value?.categories.orEmpty()
    val tracks = categories.flatMap { it.tracks }
    // Показываем то, что играет, иначе выбранное или последнее включённое, иначе первый трек.
    val shown = tracks.firstOrNull { it.id == (currentId.value ?: selectedId.value) } ?: tracks.firstOrNull()
    val shownCategory = categories.firstOrNull { it.id == shown?.category }
    val picture = "/static/sleep-${shownCategory?.id ?: "rain"}.webp"

    if (full.value) {
        FullPlayer(shown, shownCategory?.title ?: "", playing.value && currentId.value == shown?.id, picture,
            { playTrack(shown, controller, app, scope, selectedId, busy, error, categories, savedTick, currentId) },
            { full.value = false })
        return
    }
    ScreenColumn("Музыка для сна", "Дождь, море, камин, лесная ночь — звук играет и с выключенным экраном.") {
        list.Show { answer ->
            SleepAnswerContent(answer, shownCategory, shown, false, null, app, scope, categories, picture, layers, context,
                playing, currentId, busy, full, controller, selectedId, error, savedTick, progress, mix, volumes, sheetFor)
        }
    }
    sheetFor.value?.let { c -> TrackSheet(c, app, savedTick.intValue, { sheetFor.value = null }) { t ->
        sheetFor.value = null
        playTrack(t, controller, app, scope, selectedId, busy, error, categories, savedTick, currentId)
    } }
}

/** Карточка текущего звука: обложка (или видео), название и кнопка «Слушать»/«Пауза». */
@Composable
internal fun PlayerCard(
    track: SleepTrack?,
    title: String,
    playing: Boolean,
    loading: Boolean,
    video: ExoPlayer?,
    onPlay: () -> Unit,
    onExpand: () -> Unit,
    picture: String,
) {
    val api = LocalContext.current.garvovia.api
    Panel(Modifier.fillMaxWidth(), padding = 14.dp) {
        Box(Modifier.fillMaxWidth().height(170.dp).clip(RoundedCornerShape(16.dp)).clickable(onClick = onExpand)) {
            if (video != null) {
                AndroidView({ TextureView(it).also(video::setVideoTextureView) }, Modifier.matchParentSize())
            } else {
                AsyncImage(model = api.url(picture), contentDescription = null, modifier = Modifier.matchParentSize(), contentScale = ContentScale.Crop)
            }
        }
        Spacer(Modifier.height(10.dp))
        Text(title, style = Type.small)
        Text(track?.name ?: "", style = Type.h3)
        Spacer(Modifier.height(10.dp))
        CtaButton(if (playing) "Пауза" else "Слушать", onPlay, enabled = track != null, busy = loading)
    }
}

/** Полноэкранный плеер: экран не гаснет, пока он открыт. */
@Composable
private fun FullPlayer(track: SleepTrack?, title: String, playing: Boolean, picture: String, onPlay: () -> Unit, onClose: () -> Unit) {
    val view = LocalView.current
    val api = LocalContext.current.garvovia.api
    DisposableEffect(Unit) {
        view.keepScreenOn = true
        KeepScreenOnEffect(view)
    }
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        AsyncImage(model = api.url(picture), contentDescription = null, modifier = Modifier.matchParentSize(), contentScale = ContentScale.Crop)
        Column(Modifier.align(Alignment.BottomStart).padding(24.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(title, style = Type.small)
            Text(track?.name ?: "", style = Type.h1)
            CtaButton(if (playing) "Пауза" else "Слушать", onPlay, enabled = track != null)
            OutlineButton("Свернуть", onClose)
        }
    }
}

/** Таймер сна: через сколько минут звук плавно стихнет; конец хранится и после перезапуска. */
@Composable
internal fun TimerRow() {
    val context = LocalContext.current
    LaunchedEffect(Unit) { SleepTimer.restore(context) }
    val end by SleepTimer.endsAt.collectAsState()
    Panel(Modifier.fillMaxWidth(), padding = 14.dp) {
        Text("Таймер сна", style = Type.h3)
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TIMER_MINUTES.forEach { m -> ChoiceChip("$m мин", false, { SleepTimer.start(context, m) }) }
            ChoiceChip("Выкл", end == null, { SleepTimer.clear(context) })
        }
        end?.let {
            val at = DateTimeFormatter.ofPattern("HH:mm").format(Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()))
            Spacer(Modifier.height(8.dp))
            Text("Звук стихнет к $at", style = Type.small)
        }
    }
}

/** «Скачать всё»: звуки сохраняются на телефон и играют без интернета. */
@Composable
internal fun DownloadRow(offline: Boolean, progress: Pair<Int, Int>?, totalMb: Long, onDownload: () -> Unit) {
    Panel(Modifier.fillMaxWidth(), padding = 14.dp) {
        when {
            offline -> Text("Все звуки сохранены — играют без интернета", style = Type.small)
            progress != null -> {
                Text("Скачиваю ${progress.first} из ${progress.second}", style = Type.small)
                Spacer(Modifier.height(8.dp))
                LinearProgressIndicator(
                    progress = { if (progress.second == 0) 0f else progress.first.toFloat() / progress.second },
                    modifier = Modifier.fillMaxWidth(),
                    color = Palette.accent,
                )
            }
            else -> {
                OutlineButton("Скачать всё", onDownload)
                Caption("Около $totalMb МБ — потом звуки играют без интернета")
            }
        }
    }
}

/** Сетка категорий по две; играющая и наложенные подсвечены. */
@Composable
internal fun CategoryGrid(
    categories: List<SleepCategory>,
    playingCategory: String?,
    active: String?,
    layerIds: Set<String>,
    onPick: (SleepCategory) -> Unit,
) {
    categories.chunked(2).forEach { row ->
        Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            row.forEach { c ->
                val on = c.id == playingCategory || c.id in layerIds
                Column(
                    Modifier.weight(1f).fillMaxHeight().clip(RoundedCornerShape(16.dp)).background(Palette.card)
                        .border(1.dp, if (on) Palette.accent else if (c.id == active) Palette.lineStrong else Palette.cardLine, RoundedCornerShape(16.dp))
                        .clickable { onPick(c) }
                        .padding(14.dp),
                ) {
                    Text(c.icon, style = Type.h2)
                    Text(c.title, style = Type.label.copy(color = if (on) Palette.accent else Palette.ink))
                    Text(if (c.id in layerIds) "наложен" else "${c.tracks.size} звука", style = Type.small)
                }
            }
            if (row.size == 1) Spacer(Modifier.weight(1f))
        }
    }
}

/** Лист категории: её звуки, сохранённые помечены. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TrackSheet(category: SleepCategory, app: GarvoviaApp, savedTick: Int, onDismiss: () -> Unit, onPick: (SleepTrack) -> Unit) {
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Palette.card) {
        Column(Modifier.padding(horizontal = 18.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(category.title, style = Type.h2)
            category.tracks.forEach { t ->
                val saved = savedTick >= 0 && app.sleep.cached(t) != null
                Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable { onPick(t) }.padding(vertical = 10.dp)) {
                    Text(t.name, Modifier.weight(1f), style = Type.bodyInk)
                    if (saved) Text("сохранён", style = Type.small)
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Играет трек через SleepService или ставит его на паузу. Файл берётся из кэша, а нет — скачивается;
 * в очередь идут сохранённые звуки той же категории.
 */
internal fun playTrack(
    track: SleepTrack?,
    controller: MutableState<MediaController?>,
    app: GarvoviaApp,
    scope: CoroutineScope,
    selectedId: MutableState<String?>,
    busy: MutableState<String?>,
    error: MutableState<String?>,
    categories: List<SleepCategory>,
    savedTick: MutableIntState,
    currentId: MutableState<String?>,
) {
    if (track == null) return
    val c = controller.value
    if (c != null && c.isPlaying && currentId.value == track.id) {
        c.pause()
        return
    }
    selectedId.value = track.id
    error.value = null
    busy.value = track.id
    scope.launch {
        try {
            app.sleep.file(track)
            savedTick.intValue++
            app.sleep.lastTrack = track.id
            val queue = categories.flatMap { it.tracks }.filter { it.category == track.category && app.sleep.cached(it) != null }
            controller.value?.run {
                setMediaItems(queue.map { MediaItem.Builder().setMediaId(it.file).build() }, queue.indexOf(track), 0L)
                prepare()
                play()
            }
        } catch (e: ApiError) {
            error.value = e.message
        } finally {
            busy.value = null
        }
    }
}

/**
 * Тап по категории: в режиме микса, пока играет основной звук, другая категория накладывается
 * слоем (или убирается); иначе открывается её лист.
 */
internal fun tapCategory(
    layers: SnapshotStateMap<String, ExoPlayer>,
    scope: CoroutineScope,
    mix: MutableState<Boolean>,
    sheetFor: MutableState<SleepCategory?>,
    currentId: MutableState<String?>,
    playing: MutableState<Boolean>,
    controller: MutableState<MediaController?>,
    app: GarvoviaApp,
    selectedId: MutableState<String?>,
    busy: MutableState<String?>,
    error: MutableState<String?>,
    categories: List<SleepCategory>,
    savedTick: MutableIntState,
    context: Context,
    c: SleepCategory,
) {
    if (!mix.value || !playing.value || c.id == currentId.value?.substringBefore('-')) {
        sheetFor.value = c
        return
    }
    if (layers.containsKey(c.id)) {
        layers.remove(c.id)?.release()
        return
    }
    val track = c.tracks.firstOrNull() ?: return
    busy.value = track.id
    scope.launch {
        try {
            val file = app.sleep.file(track)
            savedTick.intValue++
            layers[c.id] = ExoPlayer.Builder(context).build().apply {
                repeatMode = Player.REPEAT_MODE_ONE
                setMediaItem(MediaItem.fromUri(Uri.fromFile(file)))
                prepare()
                play()
            }
        } catch (e: ApiError) {
            error.value = e.message
        } finally {
            busy.value = null
        }
    }
}

/** Убирает все слои микса. */
internal fun dropLayers(layers: SnapshotStateMap<String, ExoPlayer>) {
    layers.values.forEach { it.release() }
    layers.clear()
}
