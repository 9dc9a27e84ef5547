package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Inbox(val enabled: Boolean = true, val items: List<InboxItem> = emptyList())
