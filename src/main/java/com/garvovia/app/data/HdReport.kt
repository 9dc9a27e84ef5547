/*
 * Holds one report decoded with kotlinx.serialization. Every field but id has a default, so a
 * payload carrying only id still decodes into empty lists, blank strings and default nested
 * objects.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable

/**
 * Absent name, price and share decode to null, while every other missing field gets an empty or
 * default value.
 */
@Serializable
data class HdReport(
    val id: String,
    val name: String? = null,
    val demoMode: Boolean = false,
    val summary: HdSummary = HdSummary(),
    val planets: List<HdPlanet> = emptyList(),
    val bodygraph: String = "",
    val birth: ChartBirth = ChartBirth(),
    val variablesAbout: String = "",
    val fixingAbout: String = "",
    val sections: HdSections = HdSections(),
    val locked: List<LockedTitle> = emptyList(),
    val price: Int? = null,
    val book: HdBook = HdBook(),
    val share: ShareInfo? = null,
    val teasers: List<HdTeaser> = emptyList(),
    val glossary: List<HdTerm> = emptyList(),
)
