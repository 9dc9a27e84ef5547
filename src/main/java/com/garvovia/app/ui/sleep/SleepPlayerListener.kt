/*
 * Mirrors player callbacks into Compose state, so the UI recomposes when playback starts or stops
 * and when the current item changes.
 */
package com.garvovia.app.ui.sleep

import androidx.compose.runtime.MutableState
import androidx.media3.common.MediaItem
import androidx.media3.common.Player

// Слушатель плеера: следим за тем, играет ли звук и какой трек сейчас текущий.
class SleepPlayerListener(
    private val playing: MutableState<Boolean>,
    private val currentId: MutableState<String?>,
) : Player.Listener {
    /**
     * Overwrites the flag on each change and keeps no history.
     */
    override fun onIsPlayingChanged(isPlaying: Boolean) { playing.value = isPlaying }
    /**
     * A null item leaves currentId null, and an id without the suffix passes through unchanged;
     * for example, "rain.mp3" becomes "rain".
     */
    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        // mediaId приходит с суффиксом ".mp3" → срезаем
        currentId.value = mediaItem?.mediaId?.removeSuffix(".mp3")
    }
}
