package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class DiaryTagCount(val title: String = "", val count: Int = 0)
