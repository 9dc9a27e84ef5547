/*
 * Serializable view holding two flags plus line and theme lists; absent fields decode to defaults.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AcgView(
    val locked: Boolean = false,
    val needBirth: Boolean = false,
    val lines: List<AcgLine> = emptyList(),
    val themes: List<AcgTheme> = emptyList(),
)
