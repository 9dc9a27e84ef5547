package com.garvovia.app.ui.components

import kotlinx.serialization.Serializable

/**
 * The AI interpretation block's state as the server reports it.
 */
@Serializable
internal data class AiView(
    val enabled: Boolean = false,
    val open: Boolean = false,
    val text: String? = null,
    val pending: Boolean = false,
    val manual: Boolean = false,
    val note: String? = null,
    val offer: AiOffer? = null,
)
