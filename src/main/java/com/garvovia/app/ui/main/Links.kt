/*
 * Turns tab taps and site-relative links into NavController navigation. goTab returns a tab to its
 * root, and openHref normalizes an href's path, matches it against fixed routes and patterns in
 * order, and opens absolute or unmatched links in the browser.
 */
package com.garvovia.app.ui.main

import android.content.Context
import android.net.Uri
import androidx.navigation.NavController
import androidx.navigation.NavGraph.Companion.findStartDestination
import com.garvovia.app.ui.components.openInBrowser
import kotlin.text.Regex

/**
 * Paths opened as tools with the raw query forwarded; checked after the practice case.
 */
private val TOOL_PATHS = mapOf(
    "/matrix" to "destiny-matrix", "/tarot" to "tarot", "/numerology" to "numerology",
    "/human-design" to "human-design", "/astrology" to "astrology", "/practices" to "practices",
)
/**
 * Content pages are checked last, so four-digit matrix paths and year-book paths never reach this
 * pattern.
 */
private val PAGE_RE =
    Regex("^/(matrix|numerology|human-design|astrology|tarot|practices|blog)/.+|^/istochniki$|^/blog$")

/** single-top вкладка + возврат к её старту → одно тап всегда выходит в корень вкладки. */
fun NavController.goTab(route: String) {
    val start = graph.findStartDestination()
    if (route == start.route) {
        // Popping keeps the existing start screen; if nothing was popped or another destination
        // remains, the whole graph is cleared and start is re-created.
        val popped = popBackStack(start.id, inclusive = false)
        if (!popped || currentDestination?.id != start.id) navigate(route) {
            popUpTo(graph.id) { inclusive = true }; launchSingleTop = true
        }
    } else navigate(route) { popUpTo(start.id); launchSingleTop = true }
}

/** Открыть ссылку: внутренние пути наших разделов — в приложении (с query для инструментов),
 *  абсолютные и неизвестные → внешний браузер. */
fun NavController.openHref(context: Context, href: String) {
    if (!href.startsWith("/")) { openInBrowser(context, href); return }
    // Prefixing a scheme and host lets Uri split the path from the query; for example
    // "/tarot/?x=1" gives path "/tarot", and a bare "/" survives trimming through ifEmpty.
    val u = Uri.parse("https://x$href")
    val p = u.path.orEmpty().trimEnd('/').ifEmpty { "/" }
    // Raw suffix from the first '?' or '#', empty when neither occurs.
    val qs = href.substring(href.indexOfFirst { it == '?' || it == '#' }.let { if (it < 0) href.length else it })
    when {
        p == "/" -> goTab("today")
        p == "/diary" -> navigate("diary")
        p == "/digest" -> navigate("digest")
        p == "/moon" -> navigate("moon?date=" + (u.getQueryParameter("date") ?: ""))
        p == "/ask" -> goTab("ask")
        p == "/dreams" -> navigate("dreams")
        p == "/runes" -> navigate("runes")
        p == "/harmony" -> navigate("harmony")
        p == "/career" -> navigate("life/career")
        p == "/second-half" -> navigate("life/love")
        p == "/astrocartography" -> navigate("acg")
        p == "/plus" -> navigate("plus")
        p == "/gift" -> navigate("gift")
        p == "/support" -> navigate(u.getQueryParameter("t")?.let { "support/$it" } ?: "support")
        Regex("^/matrix/\\d{4}$").matches(p) -> navigate("year")
        p.startsWith("/matrix/year-book/") -> navigate("year")
        p == "/practices" && u.getQueryParameter("p") != null ->
            navigate(Routes.practice(u.getQueryParameter("p")!!))
        TOOL_PATHS.containsKey(p) -> navigate(Routes.tool(TOOL_PATHS.getValue(p), qs))
        PAGE_RE.matches(p) -> navigate(Routes.page(p))
        else -> openInBrowser(context, href)
    }
}
