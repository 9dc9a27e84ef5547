/*
 * Mirrors Media3 player callbacks into Compose state, so the UI recomposes when playback starts,
 * stops or moves to another item.
 */
package com.garvovia.app.ui.sleep

import androidx.compose.runtime.MutableState
import androidx.media3.common.MediaItem
import androidx.media3.common.Player

class SleepListener internal constructor(private val playing: MutableState<Boolean>, private val currentId: MutableState<String?>) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        playing.value = isPlaying
    }

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        // An id like "rain-2.mp3" becomes "rain-2", ids without the suffix pass unchanged, and a
        // null item sets the id to null.
        currentId.value = mediaItem?.mediaId?.removeSuffix(".mp3")
    }
}
