/*
 * Compose effect cleanup that turns off the view's keep-screen-on flag when disposed.
 */
package com.garvovia.app.ui.practices

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

class KeepScreenOnDisposable(private val view: View) : DisposableEffectResult {
    override fun dispose() {
        view.keepScreenOn = false
    }
}
