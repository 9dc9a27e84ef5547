/*
 * Renders the music picker and works only on state the caller owns: the main track through
 * PracticeMusic, the layer players keyed by card id, the card-to-track map, per-layer volumes, the
 * mixing flag and the open sheet. Card taps either open the sheet or, while mixing with music on,
 * call addLayer or dropLayer with both layers and layerTrack. Because these maps and flags are
 * snapshot state, every change made here recomposes the picker.
 */
package com.garvovia.app.ui.practices

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import com.garvovia.app.garvovia
import com.garvovia.app.sleep.SleepAnswer
import com.garvovia.app.sleep.SleepTrack
import com.garvovia.app.ui.components.ChoiceChip
import com.garvovia.app.ui.components.rememberRemote
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.media3.exoplayer.ExoPlayer
import coil.compose.AsyncImage
import com.garvovia.app.data.Api
import com.garvovia.app.ui.components.Text
import com.garvovia.app.ui.theme.Palette
import com.garvovia.app.ui.theme.Type
import kotlinx.coroutines.CoroutineScope

/** Сверху чип «Без музыки» и переключатель «Смешивать звуки», ниже — карточки
 *  треков с обложками. Без микса полоска громкости скрыта, тап по карточке
 *  открывает её лист. В режиме микса основной трек и каждый наложенный слой
 *  получают свой ползунок громкости; тап по другой карточке добавляет или
 *  убирает слой. */
@Composable
private fun MusicChooserContent(
  music: PracticeMusic,
  layers: SnapshotStateMap<String, ExoPlayer>,
  cards: List<MusicCard>,
  layerTrack: SnapshotStateMap<String, String>,
  mixing: MutableState<Boolean>,
  mainCard: MusicCard?,
  volumes: SnapshotStateMap<String, Float>,
  scope: CoroutineScope,
  context: android.content.Context,
  api: Api,
  sheet: MutableState<MusicCard?>,
) {
    Column(
      Modifier.padding(start = 12.dp, end = 12.dp, bottom = 14.dp),
      verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
      Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Choosing no music clears the main track and then drops every layer. The keys are copied
        // with toList first, so dropLayer never removes from the map while it is being walked.
        ChoiceChip("Без музыки", !music.on, onClick = { music.choose(null, null); layers.keys.toList().forEach { dropLayer(layers, layerTrack, it) } })
        Spacer(Modifier.weight(1f))
        Text("Смешивать звуки", style = Type.small.copy(color = Palette.ink))
        // Switching mixing off drops all layers, copying the keys for the same reason. Switching
        // it on adds nothing until a card is tapped.
        Switch(checked = mixing.value, onCheckedChange = { mixing.value = it; if (!it) layers.keys.toList().forEach { k -> dropLayer(layers, layerTrack, k) } }, colors = SwitchDefaults.colors(checkedThumbColor = Color(0xFF0A0E1A), checkedTrackColor = Palette.accent))
      }
      // The volume panel needs mixing on, main music on and at least one layer. With no layers,
      // even the main track gets no slider.
      if (mixing.value && music.on) {
        if (layers.isNotEmpty()) {
          Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Color(0x14FFFFFF)).padding(horizontal = 12.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.Top,
          ) {
            val mainTitle = mainCard?.title ?: ""
            // The main slider goes through music.setVolume, while layer sliders set their player
            // directly. With no main card, the title is empty.
            VolumeLine(mainTitle, music.level, onChange = { music.setVolume(it) })
            layers.forEach { (id, player) ->
              val t = cards.firstOrNull { it.id == id }?.title ?: ""
              // A layer with no stored volume shows 0.45, for example one just added whose slider
              // was never moved. A card id missing from cards shows an empty title.
              val v = volumes[id] ?: 0.45f
              // Writing both the map and player.volume keeps the slider position and the heard
              // level equal.
              VolumeLine(t, v, onChange = { volumes[id] = it; player.volume = it })
            }
          }
        }
      }
      // Все карточки треков — сеткой по два, равной высоты.
      cards.chunked(2).forEach { row ->
        Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
          // A card counts as on when it is the main track or a current layer, and that flag
          // colours both its border and its title.
          row.forEach { card ->
            val on = card.id == mainCard?.id || layers.containsKey(card.id)
            Column(
              Modifier.weight(1f).fillMaxHeight().clip(RoundedCornerShape(14.dp)).background(Color(0x59050810))
                .border(1.dp, if (on) Palette.accent else Palette.cardLine, RoundedCornerShape(14.dp))
                .clickable {
                  // Tapping the main card always opens its sheet, even while mixing. Other cards
                  // toggle as layers. A card with no tracks does nothing in mix mode.
                  if (mixing.value && music.on && card.id != mainCard?.id) {
                    if (layers.containsKey(card.id)) dropLayer(layers, layerTrack, card.id)
                    else card.tracks.firstOrNull()?.let { addLayer(scope, layers, layerTrack, api, context, volumes, card, it) }
                  } else sheet.value = card
                },
            ) {
              AsyncImage(model = api.url(card.pic), contentDescription = null, modifier = Modifier.fillMaxWidth().height(64.dp), contentScale = ContentScale.Crop)
              Text(card.title, style = Type.label.copy(color = if (on) Palette.accent else Palette.ink), modifier = Modifier.padding(10.dp))
            }
          }
          // With an odd card count the last row holds one card, and this spacer keeps it at half
          // width. For example, 5 cards give rows of 2, 2 and 1.
          if (row.size == 1) Spacer(Modifier.weight(1f))
        }
      }
    }
  }

/**
 * Выбор фоновой музыки практики. Карточки — категории звуков сна (/api/sleep); основной трек
 * играет через PracticeMusic, слои микса — каждый на своём плеере, и все они освобождаются
 * при уходе с экрана.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun PracticeMusicChooser(music: PracticeMusic, practiceId: String) {
  val context = LocalContext.current
  val api = context.garvovia.api
  val scope = rememberCoroutineScope()
  val sleep = rememberRemote(Unit) { api.decode(SleepAnswer.serializer(), api.get("/api/sleep")) }
  val cards = sleep.value?.categories.orEmpty().map { MusicCard(it.id, it.title, "/static/sleep-${it.id}.webp", it.tracks) }
  val layers = remember(practiceId) { mutableStateMapOf<String, ExoPlayer>() }
  val layerTrack = remember(practiceId) { mutableStateMapOf<String, String>() }
  val volumes = remember(practiceId) { mutableStateMapOf<String, Float>() }
  val mixing = remember(practiceId) { mutableStateOf(false) }
  val sheet = remember(practiceId) { mutableStateOf<MusicCard?>(null) }
  DisposableEffect(layers) { MusicLayersDisposable(layers) }
  // Основная карточка — та, чей трек выбран; свой трек практики карточки не имеет.
  val mainCard = cards.firstOrNull { c -> c.tracks.any { it.id == music.track } }
  LaunchedEffect(mainCard) { mainCard?.tracks?.firstOrNull { it.id == music.track }?.let { music.load(it.url) } }

  AnimatedVisibility(music.on) {
    MusicChooserContent(music, layers, cards, layerTrack, mixing, mainCard, volumes, scope, context, api, sheet)
  }
  sheet.value?.let { card ->
    ModalBottomSheet(onDismissRequest = { sheet.value = null }, containerColor = Palette.card) {
      Column(Modifier.padding(horizontal = 18.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(card.title, style = Type.h2)
        card.tracks.forEach { t ->
          ChoiceChip(t.name, t.id == music.track, onClick = {
            // Трек, уже наложенный слоем, становится основным — слой убирается.
            dropLayer(layers, layerTrack, card.id)
            music.choose(t.id, t.url)
            sheet.value = null
          })
        }
        Spacer(Modifier.height(24.dp))
      }
    }
  }
}

/** Строка громкости: название звука и ползунок 0..1. */
@Composable
fun VolumeLine(title: String, value: Float, onChange: (Float) -> Unit) {
  Row(verticalAlignment = Alignment.CenterVertically) {
    Text(title, Modifier.weight(0.4f), style = Type.small.copy(color = Palette.ink))
    Slider(value, onChange, Modifier.weight(0.6f), colors = SliderDefaults.colors(thumbColor = Palette.accent, activeTrackColor = Palette.accent))
  }
}

/** Накладывает первый трек карточки слоем: свой плеер по кругу с громкостью слоя. */
internal fun addLayer(
  scope: CoroutineScope,
  layers: SnapshotStateMap<String, ExoPlayer>,
  layerTrack: SnapshotStateMap<String, String>,
  api: Api,
  context: android.content.Context,
  volumes: SnapshotStateMap<String, Float>,
  card: MusicCard,
  track: SleepTrack,
) {
  val player = ExoPlayer.Builder(context).build().apply {
    repeatMode = Player.REPEAT_MODE_ONE
    volume = volumes[card.id] ?: 0.45f
    setMediaItem(MediaItem.fromUri(api.url(track.url)))
    prepare()
  }
  layers[card.id] = player
  layerTrack[card.id] = track.id
  scope.launch { player.play() }
}

/** Убирает слой карточки [id] и освобождает его плеер. */
internal fun dropLayer(layers: SnapshotStateMap<String, ExoPlayer>, layerTrack: SnapshotStateMap<String, String>, id: String) {
  layers.remove(id)?.release()
  layerTrack.remove(id)
}
