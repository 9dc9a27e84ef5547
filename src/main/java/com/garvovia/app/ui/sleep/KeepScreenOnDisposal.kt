/*
 * Clears the view's keep-screen-on flag when the owning Compose effect is disposed.
 */
package com.garvovia.app.ui.sleep

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

class KeepScreenOnDisposal(private val view: View) : DisposableEffectResult {
    override fun dispose() {
        view.keepScreenOn = false
    }
}
