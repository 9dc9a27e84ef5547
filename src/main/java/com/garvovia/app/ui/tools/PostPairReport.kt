/*
 * Builds a pair-report request from the birth forms, optionally adding the caller's own chart id,
 * posts it, and passes the returned report id to onReport. Only ApiError messages go to error.
 */
package com.garvovia.app.ui.tools

import com.garvovia.app.data.Api
import com.garvovia.app.data.ApiError
import com.garvovia.app.data.AstroPairReport
import com.garvovia.app.ui.components.BirthState
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/// Posts a pair report request and passes the report id on
internal suspend fun postPairReport(
    onReport: (String) -> Unit, api: Api, withOwn: Boolean, own: String?,
    forms: List<BirthState>, error: (String?) -> Unit, busy: (Boolean) -> Unit
) {
    try {
        val body = buildJsonObject {
            if (withOwn) put("chartId", own)
            // Each form becomes one array element, in list order.
            put("people", buildJsonArray { forms.forEach { f -> add(f.toJson()) } })
        }
        val report = api.decode(
            AstroPairReport.serializer(),
            api.post("/api/astrology/pair", body)
        )
        onReport(report.id)
    } catch (e: ApiError) {
        error(e.message)
    } finally {
        // Runs on success, on ApiError and on any other exception, so busy is always cleared.
        busy(false)
    }
}
