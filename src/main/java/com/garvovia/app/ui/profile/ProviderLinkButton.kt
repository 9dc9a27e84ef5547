/*
 * Renders a bold "Привязать" pill for one provider; on tap it gets that provider's URL from the
 * session with link = true and opens it outside the app, with act given the scope and error state.
 */
package com.garvovia.app.ui.profile

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.garvovia.app.GarvoviaApp
import com.garvovia.app.ui.components.GhostPill
import com.garvovia.app.ui.components.openExternal
import kotlinx.coroutines.CoroutineScope

/** «Привязать» для провайдера — открывает ссылку провайдера снаружи приложения. */
@Composable
fun ProviderLinkButton(scope: CoroutineScope, context: Context, app: GarvoviaApp, provider: String, error: MutableState<String?>) {
    GhostPill("Привязать", {
        act(scope, error) { openExternal(context, app.session.providerUrl(provider, link = true).toString()) }
    }, bold = true)
}
