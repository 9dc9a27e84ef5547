/*
 * Pairs a tab's route and title with its Compose vector icon; feature defaults to null.
 */
package com.garvovia.app.ui.main

import androidx.compose.ui.graphics.vector.ImageVector

data class Tab(
    val route: String,
    val title: String,
    val icon: ImageVector,
    val feature: String? = null,
)
