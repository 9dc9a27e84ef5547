package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class InviteResult(val url: String = "")
