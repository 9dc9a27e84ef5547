/*
 * Wraps PromoField for the given user in a composable ColumnScope block to be placed later.
 */
package com.garvovia.app.ui.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.garvovia.app.data.Me
import com.garvovia.app.ui.components.PromoField

internal fun profilePromoContent(me: Me): @Composable ColumnScope.() -> Unit = { PromoField(me) }
