/*
 * Holds a decoded numerology report whose lock state comes from a loosely typed JSON field, read
 * as a flag for "pair" reports and as a list of titled objects otherwise.
 */
package com.garvovia.app.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Every field except id has a default, so JSON missing those keys still decodes.
 */
@Serializable
data class NumerologyReport(
    val id: String,
    val kind: String = "person",
    val name: String? = null,
    val names: List<String> = emptyList(),
    val demoMode: Boolean = false,
    val sections: NumSections = NumSections(),
    val locked: JsonElement? = null,
    val price: Int? = null,
    val lifePaths: List<NumBig> = emptyList(),
    val squares: List<NumSquare> = emptyList(),
    val points: List<NumPoint> = emptyList(),
    val summary: NumSummary = NumSummary(),
    val book: HdBook = HdBook(),
    val share: ShareInfo? = null,
) {
    /** Titles of the locked sections when they come as objects (kind != pair). */
    val lockedTitles: List<String>
        get() = (locked as? JsonArray)?.mapNotNull {
            ((it as? JsonObject)?.get("title") as? JsonPrimitive)?.content
        } ?: emptyList()

    /**
     * For "pair", only a primitive whose content is exactly "true" counts as locked; other kinds
     * need at least one titled object, e.g. [{"title":"A"}] gives true.
     */
    val isLocked: Boolean
        get() = if (kind == "pair")
            (locked as? JsonPrimitive)?.content == "true"
        else lockedTitles.isNotEmpty()
}
