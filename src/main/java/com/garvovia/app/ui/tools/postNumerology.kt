package com.garvovia.app.ui.tools

import com.garvovia.app.data.Api
import com.garvovia.app.data.NumerologyReport
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Numerology report via POST /api/numerology. */
private suspend fun postNumerology(
    api: Api,
    date: androidx.compose.runtime.MutableState<String>,
    name: androidx.compose.runtime.MutableState<String>,
    gender: androidx.compose.runtime.MutableState<String>,
): NumerologyReport {
    // Gender is only sent when one was chosen.
    val body = buildJsonObject {
        put("birthDate", dotted(date.value))
        // Surrounding whitespace is trimmed from the name, so an all-blank name is still sent, as
        // an empty string.
        put("name", name.value.trim())
        if (gender.value.isNotEmpty()) put("gender", gender.value)
    }
    return api.decode(NumerologyReport.serializer(), api.post("/api/numerology", body))
}
