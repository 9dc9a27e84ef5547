package com.garvovia.app.ui.tools

import com.garvovia.app.data.Api
import com.garvovia.app.data.AstroReport
import kotlinx.serialization.json.JsonObject

/// Posts a chart request and returns the report id
internal suspend fun fetchAstrologyId(api: Api, body: JsonObject): String =
    api.decode(AstroReport.serializer(), api.post("/api/astrology", body)).id
