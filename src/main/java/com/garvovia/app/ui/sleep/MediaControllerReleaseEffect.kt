/*
 * Dispose hook that releases the media session controller through its future when the effect
 * leaves composition.
 */
package com.garvovia.app.ui.sleep

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.session.MediaController
import com.google.common.util.concurrent.ListenableFuture

/** При уходе с экрана отпускаем контроллер медиасессии. */
class MediaControllerReleaseEffect(private val future: ListenableFuture<MediaController>) :
    DisposableEffectResult {
    override fun dispose() {
        // Covers both a finished connection and one still pending.
        MediaController.releaseFuture(future)
    }
}
