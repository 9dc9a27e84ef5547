package com.garvovia.app.ui.gift

import kotlinx.serialization.Serializable

/** Варианты подарков и демо-флаг. */
@Serializable
internal data class GiftView(
    val options: List<GiftOption> = emptyList(),
    val demoMode: Boolean = false,
)
