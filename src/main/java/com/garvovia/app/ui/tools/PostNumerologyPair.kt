/*
 * Posts two birth dates, each passed through dotted, and two trimmed names as parallel JSON arrays
 * to /api/numerology/pair, then decodes the reply as a NumerologyReport.
 */
package com.garvovia.app.ui.tools

import com.garvovia.app.data.Api
import com.garvovia.app.data.NumerologyReport
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject

internal suspend fun postNumerologyPair(
    api: Api,
    date1: String,
    date2: String,
    name1: String,
    name2: String,
): NumerologyReport {
    val body = buildJsonObject {
        put("birthDates", buildJsonArray {
            // Both arrays keep first-then-second order, so index 0 of birthDates and of names
            // comes from the first person's arguments.
            add(dotted(date1)); add(dotted(date2))
        })
        put("names", buildJsonArray { add(name1.trim()); add(name2.trim()) })
    }
    return api.decode(NumerologyReport.serializer(), api.post("/api/numerology/pair", body))
}
