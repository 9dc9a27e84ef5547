/*
 * Keeps route patterns and the builders that fill them.
 */
package com.garvovia.app.ui.main

import android.net.Uri

/** Все роуты контентных экранов — в одном месте. */
object Routes {
    const val TOOL = "tool/{id}?q={q}"
    const val PRACTICE = "practice/{id}"
    const val PAGE = "page?path={path}"

    /**
     * Builders encode values, so page("a/b") gives "page?path=a%2Fb"; an empty query gives
     * "tool/x?q=".
     */
    fun tool(id: String, query: String = ""): String = "tool/$id?q=${Uri.encode(query)}"
    fun practice(id: String): String = "practice/${Uri.encode(id)}"
    fun page(path: String): String = "page?path=${Uri.encode(path)}"
}
