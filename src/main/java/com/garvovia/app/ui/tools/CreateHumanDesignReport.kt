package com.garvovia.app.ui.tools

import com.garvovia.app.data.Api
import com.garvovia.app.data.HdReport

import kotlinx.serialization.json.JsonObject

/** Posts the birth data and returns the id of the created report. */
suspend fun createHumanDesignReport(api: Api, body: JsonObject): String =
    api.decode(HdReport.serializer(), api.post("/api/human-design", body)).id
