/*
 * Loads a pair report by id and returns only the book nested inside it.
 */
package com.garvovia.app.ui.tools

import com.garvovia.app.data.Api
import com.garvovia.app.data.AstroPairReport
import com.garvovia.app.data.HdBook

/** GET /api/astrology/pair/:id — книга из разбора пары. */
internal suspend fun fetchPairBook(api: Api, id: String): HdBook {
    // The whole report is decoded first because the book is one of its fields.
    val r = api.decode(AstroPairReport.serializer(), api.get("/api/astrology/pair/$id"))
    return r.book
}
