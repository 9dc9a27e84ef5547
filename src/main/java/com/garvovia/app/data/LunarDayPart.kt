package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class LunarDayPart(val from: String? = null, val day: Int = 0, val name: String = "", val text: String = "")
