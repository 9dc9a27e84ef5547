package com.garvovia.app.ui.hub

import androidx.compose.ui.graphics.Color

/** One tile of the hub. */
data class HubTile(
    val feature: String?,
    val route: String,
    val icon: String,
    val title: String,
    val text: String,
    val color: Color,
    val pic: String? = null,
)
