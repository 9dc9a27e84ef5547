package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PageCta(val text: String = "", val button: String = "", val href: String = "")
