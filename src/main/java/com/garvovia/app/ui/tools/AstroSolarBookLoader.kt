package com.garvovia.app.ui.tools

import com.garvovia.app.data.Api
import com.garvovia.app.data.AstroSolarReport
import com.garvovia.app.data.HdBook

/**
 * Загружает отчёт солнечного года `/api/astrology/solar/<id>` и возвращает его книгу.
 */
internal class AstroSolarBookLoader(private val api: Api, private val id: String) {
    /**
     * Each call fetches the whole report again and keeps only its book.
     */
    suspend fun load(): HdBook = api.decode(AstroSolarReport.serializer(), api.get("/api/astrology/solar/$id")).book
}
