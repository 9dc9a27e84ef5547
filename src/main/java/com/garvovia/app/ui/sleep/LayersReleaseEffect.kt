/*
 * Dispose hook that releases every overlay layer player and empties the shared map that holds
 * them.
 */
package com.garvovia.app.ui.sleep

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.media3.exoplayer.ExoPlayer

/** При уходе с экрана освобождаем плееры слоёв наложения и очищаем их карту. */
class LayersReleaseEffect(private val layers: SnapshotStateMap<String, ExoPlayer>) :
    DisposableEffectResult {
    override fun dispose() {
        layers.values.forEach { it.release() }
        // Clearing afterwards drops references to released players, so nothing can read them from
        // the map.
        layers.clear()
    }
}
