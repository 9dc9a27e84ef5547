package com.garvovia.app.ui.tools

import com.garvovia.app.data.Api
import com.garvovia.app.data.ApiError
import com.garvovia.app.data.AstroSolarReport
import com.garvovia.app.ui.components.BirthState
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/// Posts a solar report request and passes the report id on
internal suspend fun postSolarReport(
    onReport: (String) -> Unit, api: Api, birth: BirthState,
    place: BirthState, year: Int,
    error: (String?) -> Unit, busy: (Boolean) -> Unit
) {
    try {
        val body = buildJsonObject {
            // Birth fields go in flat at the top level; year, put after them, replaces any year
            // key they hold.
            birth.toJson().forEach { (k, v) -> put(k, v) }
            put("year", year)
            // yearCityId is left out when place has no city.
            place.city?.let { put("yearCityId", it.id) }
        }
        val report = api.decode(
            AstroSolarReport.serializer(),
            api.post("/api/astrology/solar", body)
        )
        onReport(report.id)
    } catch (e: ApiError) {
        // Errors on birth fields are shown on the birth form
        if (e.field in setOf("date", "time", "place")) birth.showServerError(e) else error(e.message)
    } finally {
        // Cleared on every exit path, including errors not caught above.
        busy(false)
    }
}
