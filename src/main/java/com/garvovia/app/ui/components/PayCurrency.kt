package com.garvovia.app.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** The currency the user pays in, shared by every price and sent with each request. */
object PayCurrency {
    var usd by mutableStateOf(false)
    val code: String get() = if (usd) "USD" else "RUB"
}
