/*
 * Dispose hook for a Compose DisposableEffect that turns off keep-screen-on for the given view.
 */
package com.garvovia.app.ui.sleep

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

/**
 * При уходе с полноэкранного плеера снимаем флаг «не гасить экран».
 */
class KeepScreenOnEffect(private val view: View) : DisposableEffectResult {
    override fun dispose() {
        view.keepScreenOn = false
    }
}
