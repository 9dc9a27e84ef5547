/*
 * On effect disposal, releases every ExoPlayer in the layer map, then clears the map so released
 * players can't be reached through it.
 */
package com.garvovia.app.ui.practices

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.media3.exoplayer.ExoPlayer

class MusicLayersDisposable(private val layers: SnapshotStateMap<*, ExoPlayer>) : DisposableEffectResult {
    override fun dispose() {
        layers.values.forEach { it.release() }
        layers.clear()
    }
}
