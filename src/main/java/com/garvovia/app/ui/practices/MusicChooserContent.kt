/*
 * Renders the music picker and works only on state the caller owns: the main track through
 * PracticeMusic, the layer players keyed by card id, the card-to-track map, per-layer volumes, the
 * mixing flag and the open sheet. Card taps either open the sheet or, while mixing with music on,
 * call addLayer or dropLayer with both layers and layerTrack. Because these maps and flags are
 * snapshot state, every change made here recomposes the picker.
 */
package com.garvovia.app.ui.practices

import androidx.compose.animation.AnimatedVisibilityScope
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
import androidx.compose.runtime.Composable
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
private class MusicChooserContent(
  private val music: PracticeMusic,
  private val layers: SnapshotStateMap<String, ExoPlayer>,
  private val cards: List<MusicCard>,
  private val layerTrack: SnapshotStateMap<String, String>,
  private val mixing: MutableState<Boolean>,
  private val mainCard: MusicCard?,
  private val volumes: SnapshotStateMap<String, Float>,
  private val scope: CoroutineScope,
  private val context: android.content.Context,
  private val api: Api,
  private val sheet: MutableState<MusicCard?>,
) : @Composable (AnimatedVisibilityScope.() -> Unit) {
  /**
   * The class is itself the composable content lambda, so the AnimatedVisibilityScope receiver
   * arrives here as a plain parameter.
   */
  @Composable
  override fun invoke(contentScope: AnimatedVisibilityScope) {
    Column(
      Modifier.padding(start = 12.dp, end = 12.dp, bottom = 14.dp),
      verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
      Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Choosing no music clears the main track and then drops every layer. The keys are copied
        // with toList first, so dropLayer never removes from the map while it is being walked.
        TrackChip("Без музыки", !music.on) { music.choose(null, null); layers.keys.toList().forEach { dropLayer(layers, layerTrack, it) } }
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
          row.forEach { t ->
            val on = t.id == mainCard?.id || layers.containsKey(t.id)
            Column(
              Modifier.weight(1f).fillMaxHeight().clip(RoundedCornerShape(14.dp)).background(Color(0x59050810))
                .border(1.dp, if (on) Palette.accent else Palette.cardLine, RoundedCornerShape(14.dp))
                .clickable {
                  // Tapping the main card always opens its sheet, even while mixing. Other cards
                  // toggle as layers. A card with no tracks does nothing in mix mode.
                  if (mixing.value && music.on && t.id != mainCard?.id) {
                    if (layers.containsKey(t.id)) dropLayer(layers, layerTrack, t.id)
                    else t.tracks.firstOrNull()?.let { addLayer(scope, layers, layerTrack, api, context, volumes, t, it) }
                  } else sheet.value = t
                },
            ) {
              AsyncImage(model = api.url(t.pic), contentDescription = null, modifier = Modifier.fillMaxWidth().height(64.dp), contentScale = ContentScale.Crop)
              Text(t.title, style = Type.label.copy(color = if (on) Palette.accent else Palette.ink), modifier = Modifier.padding(10.dp))
            }
          }
          // With an odd card count the last row holds one card, and this spacer keeps it at half
          // width. For example, 5 cards give rows of 2, 2 and 1.
          if (row.size == 1) Spacer(Modifier.weight(1f))
        }
      }
    }
  }
}
