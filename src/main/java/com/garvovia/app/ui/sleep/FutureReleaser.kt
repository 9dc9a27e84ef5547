package com.garvovia.app.ui.sleep

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.session.MediaController
import com.google.common.util.concurrent.ListenableFuture

/**
 * По уходу из композиции отпускает контроллер, полученный через [future].
 */
class FutureReleaser(private val future: ListenableFuture<MediaController>) : DisposableEffectResult {
    override fun dispose() {
        // This covers both cases: a pending future is cancelled, and a controller that has already
        // connected is released.
        MediaController.releaseFuture(future)
    }
}
