/*
 * Dispose hook that releases the video ExoPlayer when its effect leaves composition.
 */
package com.garvovia.app.ui.sleep

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/** При уходе с экрана освобождаем видеоплеер. */
class ExoPlayerReleaseEffect(private val video: ExoPlayer) : DisposableEffectResult {
    override fun dispose() {
        // The player cannot be used afterwards.
        video.release()
    }
}
