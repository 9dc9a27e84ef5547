package com.garvovia.app.ui.tools

import com.garvovia.app.data.Api
import com.garvovia.app.data.NumerologyReport
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject

/**
 * Pair numerology report via POST /api/numerology/pair.
 */
private suspend fun postNumerologyPair(
    api: Api,
    date1: androidx.compose.runtime.MutableState<String>,
    date2: androidx.compose.runtime.MutableState<String>,
    name1: androidx.compose.runtime.MutableState<String>,
    name2: androidx.compose.runtime.MutableState<String>,
): NumerologyReport {
    val body = buildJsonObject {
        // Both arrays list person one, then person two; keep their orders matched so each date
        // stays paired with its name.
        put("birthDates", buildJsonArray {
            add(dotted(date1.value)); add(dotted(date2.value))
        })
        put("names", buildJsonArray { add(name1.value.trim()); add(name2.value.trim()) })
    }
    return api.decode(NumerologyReport.serializer(), api.post("/api/numerology/pair", body))
}
