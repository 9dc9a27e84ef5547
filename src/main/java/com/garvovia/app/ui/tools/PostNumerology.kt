package com.garvovia.app.ui.tools

import com.garvovia.app.data.Api
import com.garvovia.app.data.NumerologyReport
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Numerology report via POST /api/numerology. */
internal suspend fun postNumerology(
    api: Api,
    date: String,
    name: String,
    gender: String,
): NumerologyReport {
    // Gender is only sent when one was chosen.
    val body = buildJsonObject {
        put("birthDate", dotted(date))
        // Surrounding whitespace is trimmed from the name, so an all-blank name is still sent, as
        // an empty string.
        put("name", name.trim())
        if (gender.isNotEmpty()) put("gender", gender)
    }
    return api.decode(NumerologyReport.serializer(), api.post("/api/numerology", body))
}
