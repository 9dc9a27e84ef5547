package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MoonEvent(val time: String = "", val title: String = "")
