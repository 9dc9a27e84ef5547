/*
 * Holds a deserialized report whose fields all have defaults, so absent keys become null, empty or
 * false; two computed properties choose its id and display sections.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MatrixReport(
    val calculationId: String? = null,
    val pairId: String? = null,
    val tier: String? = null,
    val name: String? = null,
    val names: List<String> = emptyList(),
    val open: Boolean = false,
    val highlights: List<Highlight> = emptyList(),
    val matrixView: MatrixView? = null,
    val glossary: List<HdTerm> = emptyList(),
    val sections: List<HtmlSection> = emptyList(),
    val freeSections: List<HtmlSection> = emptyList(),
    val locked: List<LockedSection> = emptyList(),
    val offers: List<Offer> = emptyList(),
    val demoMode: Boolean = false,
    val canPrint: Boolean = false,
    val bookPending: Boolean = false,
    val disclaimer: String = "",
    val share: ShareInfo? = null,
) {
    /**
     * Prefers pairId over calculationId, and yields an empty string when both are null.
     */
    val id: String get() = pairId ?: calculationId ?: ""
    /**
     * Uses freeSections only when sections is empty, then orders by n, so n values 3, 1 come out
     * as 1, 3.
     */
    val allSections: List<HtmlSection>
        get() = (if (sections.isEmpty()) freeSections else sections).sortedBy { it.n }
}
