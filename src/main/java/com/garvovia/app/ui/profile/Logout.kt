/*
 * Logs the user out by delegating to the app session.
 */
package com.garvovia.app.ui.profile

import com.garvovia.app.GarvoviaApp

suspend fun logoutSession(app: GarvoviaApp) {
    app.session.logout()
}
