/*
 * Sets the hideYear home preference to true, suspending until setHomePref returns.
 */
package com.garvovia.app.ui.today

import com.garvovia.app.GarvoviaApp

/** Скрывает карточку года на главном экране. */
internal suspend fun hideYearCard(app: GarvoviaApp) {
    setHomePref(app, "hideYear", true)
}
