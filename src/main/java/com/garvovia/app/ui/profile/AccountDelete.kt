/*
 * Deletes the account with one POST, then stops notifications and refreshes the session.
 */
package com.garvovia.app.ui.profile

import android.content.Context
import com.garvovia.app.GarvoviaApp
import com.garvovia.app.data.AppNotifications

suspend fun deleteAccount(app: GarvoviaApp, context: Context) {
    app.api.post("/api/delete")
    AppNotifications.stop(context)
    app.session.refresh()
}
