package com.garvovia.app.ui.profile

import androidx.compose.runtime.MutableState
import com.garvovia.app.GarvoviaApp
import kotlinx.coroutines.CoroutineScope

/**
 * Callable object that forwards to zonePanelClick with fixed arguments. The same state objects are
 * used on every invocation.
 */
private class ZonePanelAction(
    private val zone: String,
    private val scope: CoroutineScope,
    private val app: GarvoviaApp,
    private val firstState: MutableState<String?>,
    private val secondState: MutableState<String>,
) : () -> Unit {
    override fun invoke() = zonePanelClick(zone, scope, app, firstState, secondState)
}
