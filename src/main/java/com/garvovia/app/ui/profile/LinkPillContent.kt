/*
 * Draws a ghost pill labeled "Привязать". Its click asks app.session for a URL built from p and
 * true, then hands that URL to context.openExternal, all inside act with scope and error. The
 * click lambda is cached in the composer and rebuilt only when scope, context, app or p change.
 * Unlike the unlink pill, it takes no notice callback.
 */
package com.garvovia.app.ui.profile

import android.content.Context
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.garvovia.app.GarvoviaApp
import com.garvovia.app.ui.components.GhostPill
import com.garvovia.app.ui.components.openExternal
import kotlinx.coroutines.CoroutineScope

internal class LinkPillContent(
    private val scope: CoroutineScope,
    private val context: Context,
    private val app: GarvoviaApp,
    private val p: String,
    private val error: MutableState<String?>,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        // No input changed and skipping is allowed, so the previous pill is kept as is.
        if ((changed and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -1721109890, changed, -1,
                "com.garvovia.app.ui.profile.AccountPanel.<anonymous>.<anonymous>.<anonymous> (ProfileScreen.kt:399)"
            )
        }
        composer.startReplaceGroup(-537136985)
        // Every comparison runs because `or` does not short-circuit. Each call consumes its slot,
        // which keeps the remembered values in step across compositions.
        val invalid =
            composer.changedInstance(scope) or
                    composer.changedInstance(context) or composer.changedInstance(
                app
            ) or
                    composer.changed(p)
        var tmpCached = composer.rememberedValue()
        // On first composition the slot holds Composer.Empty, so the lambda is created even when
        // no input reports a change.
        if (invalid || tmpCached == Composer.Empty) {
            val value: () -> Unit = {
                // Opens the provider's linking page in an external browser
                act(scope, error) {
                    // The URL is computed when the pill is tapped, not during composition, so it
                    // reflects the session state at the moment of the click.
                    val url = app.session.providerUrl(p, true).toString()
                    context.openExternal(url)
                }
            }
            composer.updateRememberedValue(value)
            tmpCached = value
        }
        @Suppress("UNCHECKED_CAST")
        val onClick = tmpCached as () -> Unit
        composer.endReplaceGroup()
        GhostPill(
            "Привязать", onClick, null,
            true, composer, 3078, 4
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
