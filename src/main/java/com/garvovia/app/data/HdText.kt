package com.garvovia.app.data

import kotlinx.serialization.Serializable

/**
 * Shared `{ "text": ... }` shape; the text defaults to empty when missing.
 */
@Serializable
data class HdText(val text: String = "")
