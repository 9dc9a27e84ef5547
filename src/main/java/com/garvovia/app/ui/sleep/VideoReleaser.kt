/*
 * Releases the given ExoPlayer when Compose disposes the effect that returned this object.
 */
package com.garvovia.app.ui.sleep

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class VideoReleaser(private val video: ExoPlayer) : DisposableEffectResult {
    /**
     * After release the player must not be used again.
     */
    override fun dispose() = video.release()
}
