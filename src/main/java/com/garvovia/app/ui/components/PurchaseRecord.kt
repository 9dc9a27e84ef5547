package com.garvovia.app.ui.components

import kotlinx.serialization.Serializable

// A purchase; `href` is optional.
@Serializable
data class PurchaseRecord(val id: String = "", val title: String = "", val amount: Int = 0, val status: String = "", val at: String = "", val href: String? = null)
