package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class InboxItem(val id: String = "", val text: String = "", val path: String = "/")
