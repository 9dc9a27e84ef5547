package com.garvovia.app.data

import kotlinx.serialization.Serializable

// Ссылка на расклад.
@Serializable
data class SpreadRef(val id: String = "", val title: String = "", val subtitle: String = "")
