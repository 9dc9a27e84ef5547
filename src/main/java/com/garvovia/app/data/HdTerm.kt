package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class HdTerm(val group: String? = null, val term: String = "", val text: String = "")
