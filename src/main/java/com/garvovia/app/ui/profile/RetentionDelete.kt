/*
 * Posts a retention-data deletion request and sets the notice text only after it returns.
 */
package com.garvovia.app.ui.profile

import androidx.compose.runtime.MutableState
import com.garvovia.app.GarvoviaApp

suspend fun deleteRetention(app: GarvoviaApp, notice: MutableState<String>) {
    app.api.post("/api/me/retention/delete")
    notice.value = "Удалено: дневник, энергия дня и уведомления"
}
