/*
 * Draws a ghost pill labeled "Отвязать". Its click handler calls act with scope and error, passing
 * a block that runs unlinkAccount(app, onNotice, p). The handler lambda is kept in the composer's
 * remembered slot and is rebuilt only when scope, app, p or onNotice change, so recompositions
 * hand GhostPill the same callback instance. The replace group around the remember keeps the slot
 * lookup aligned between compositions.
 */
package com.garvovia.app.ui.profile

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.garvovia.app.GarvoviaApp
import com.garvovia.app.ui.components.GhostPill
import kotlinx.coroutines.CoroutineScope

internal class UnlinkPillContent(
    private val scope: CoroutineScope,
    private val app: GarvoviaApp,
    private val p: String,
    private val onNotice: (String) -> Unit,
    private val error: MutableState<String?>,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        // When the caller's change flags report no change and the composer allows skipping, the
        // earlier output is kept and nothing below runs, including tracing.
        if ((changed and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                92930901, changed, -1,
                "com.garvovia.app.ui.profile.AccountPanel.<anonymous>.<anonymous>.<anonymous> (ProfileScreen.kt:389)"
            )
        }
        composer.startReplaceGroup(-537151775)
        // The checks are joined with `or` rather than `||` so that every changed/changedInstance
        // call runs and records its input in the slot table each time. Short-circuiting would
        // leave later slots unread and misalign the stored values on the next pass.
        val invalid =
            composer.changedInstance(scope) or
                    composer.changedInstance(app) or
                    composer.changed(p) or
                    composer.changed(onNotice)
        var tmpCached = composer.rememberedValue()
        // Composer.Empty means nothing has been remembered yet, as on first composition. The
        // lambda is then built even though no input reports a change.
        if (invalid || tmpCached == Composer.Empty) {
            val value: () -> Unit = {
                act(scope, error) { unlinkAccount(app, onNotice, p) }
            }
            composer.updateRememberedValue(value)
            tmpCached = value
        }
        @Suppress("UNCHECKED_CAST")
        val onClick = tmpCached as () -> Unit
        composer.endReplaceGroup()
        GhostPill(
            "Отвязать", onClick, null,
            false, composer, 6, 12
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
