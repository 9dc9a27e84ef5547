package com.garvovia.app.data

import kotlinx.serialization.Serializable

/** One page of the user's calculations and how many there are in all. */
@Serializable
data class ItemsPage(val items: List<AccountItem> = emptyList(), val total: Int = 0)
