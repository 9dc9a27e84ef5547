package com.garvovia.app.ui.profile

import androidx.compose.runtime.MutableState
import com.garvovia.app.GarvoviaApp
import kotlinx.coroutines.CoroutineScope

/**
 * Callable object that forwards to launchSaveZone with fixed arguments. The same state objects are
 * used on every invocation.
 */
private class ZonePanelAction(
    private val zone: String,
    private val scope: CoroutineScope,
    private val app: GarvoviaApp,
    private val error: MutableState<String?>,
    private val open: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() = scope.launchSaveZone(app, zone, true, open, error)
}
