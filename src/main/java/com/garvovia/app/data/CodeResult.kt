/*
 * Serializable wrapper for a list of CodePart values; a missing list decodes as empty.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable data class CodeResult(
    val parts: List<CodePart> = emptyList()
)
