/*
 * Turns an icon name into an ImageVector. The name is looked up in a fixed table of path strings,
 * and any name missing from the table falls back to the "star" entry. The chosen strings go as
 * varargs to lineIcon, along with the requested name. Each result is stored in a file-level
 * HashMap keyed by the requested name, so later calls for the same name return the same instance
 * without rebuilding it. The table never changes, and the cache is the only mutable state.
 */
package com.garvovia.app.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Named icons: path strings by name, built on demand through lineIcon and cached.
 */
private val PATHS: Map<String, List<String>> = mapOf(
    "person" to listOf("M8 8a4 4 0 1 0 8 0a4 4 0 1 0 -8 0","M4.5 20.5c1.5-4 4.3-6 7.5-6s6 2 7.5 6"),
    "coin" to listOf("M3.5 12a8.5 8.5 0 1 0 17 0a8.5 8.5 0 1 0 -17 0","M14.8 9.2c-.6-1-1.6-1.5-2.8-1.5-1.6 0-2.8.9-2.8 2.1 0 2.9 5.8 1.6 5.8 4.4 0 1.2-1.3 2.1-3 2.1-1.3 0-2.4-.6-2.9-1.6M12 6v1.7M12 16.3V18"),
    "chat" to listOf("M20.5 11.5a8 8 0 0 1-11.6 7.2L3.5 20.5l1.8-5A8 8 0 1 1 20.5 11.5z","M8.5 11.5h.01M12 11.5h.01M15.5 11.5h.01"),
    "home" to listOf("M3.5 11 12 4l8.5 7","M6 9.5V20h12V9.5","M10 20v-5h4v5"),
    "heart" to listOf("M12 20s-7.5-4.6-7.5-10A4.5 4.5 0 0 1 12 7a4.5 4.5 0 0 1 7.5 3c0 5.4-7.5 10-7.5 10z"),
    "leaf" to listOf("M5 19c0-8 5-13 14-14 0 9-5 14-13 14z","M5 19 13 11"),
    "rings" to listOf("M4 13a5 5 0 1 0 10 0a5 5 0 1 0 -10 0","M10 13a5 5 0 1 0 10 0a5 5 0 1 0 -10 0","m10 5 2-2 2 2"),
    "infinity" to listOf("M12 12c-2-2.7-3.5-4-5.5-4a4 4 0 0 0 0 8c2 0 3.5-1.3 5.5-4zm0 0c2 2.7 3.5 4 5.5 4a4 4 0 0 0 0-8c-2 0-3.5 1.3-5.5 4z"),
    "plane" to listOf("M21 4 3 11l7 2.5L12.5 21 21 4z","m10 13.5 4.5-4.5"),
    "crown" to listOf("m4 8 4 4 4-7 4 7 4-4-1.5 11h-13z"),
    "people" to listOf("M5 8.5a3.5 3.5 0 1 0 7 0a3.5 3.5 0 1 0 -7 0","M13.5 9.5a3 3 0 1 0 6 0a3 3 0 1 0 -6 0","M2.5 19.5c.8-3.3 3.2-5 6-5s5.2 1.7 6 5M14.5 14.6c3.3-.6 6 1 7 4.4"),
    "moon" to listOf("M19.5 14.5A8 8 0 0 1 9.5 4.5a8 8 0 1 0 10 10z"),
    "scissors" to listOf("M3.5 7a2.5 2.5 0 1 0 5 0a2.5 2.5 0 1 0 -5 0","M3.5 17a2.5 2.5 0 1 0 5 0a2.5 2.5 0 1 0 -5 0","M8 8.5 20 17M8 15.5 20 7"),
    "sprout" to listOf("M12 20v-8","M12 12C12 8 9 6 5 6c0 4 3 6 7 6zM12 14c0-4 3-6 7-6 0 4-3 6-7 6z"),
    "spark" to listOf("M12 3v4M12 17v4M3 12h4M17 12h4M6 6l2.5 2.5M15.5 15.5 18 18M6 18l2.5-2.5M15.5 8.5 18 6"),
    "check" to listOf("M3.5 12a8.5 8.5 0 1 0 17 0a8.5 8.5 0 1 0 -17 0","m8 12 3 3 5-6"),
    "lotus" to listOf("M12 19c-4 0-8-2-9-5 3-.5 6 .5 9 5zm0 0c4 0 8-2 9-5-3-.5-6 .5-9 5zM12 19c-2.5-2.5-3-6.5 0-11 3 4.5 2.5 8.5 0 11z"),
    "beauty" to listOf("M12 3.5 14 9l5.5 2-5.5 2-2 5.5L10 13l-5.5-2L10 9z"),
    "stop" to listOf("M3.5 12a8.5 8.5 0 1 0 17 0a8.5 8.5 0 1 0 -17 0","M8.5 15.5l7-7"),
    "back" to listOf("M15 5l-7 7 7 7"),
    "dots" to listOf("M12 4.6v.8","M12 11.6v.8","M12 18.6v.8"),
    "spark4" to listOf("M12 2.8c.6 4.6 2.2 7.6 9.2 9.2-7 1.6-8.6 4.6-9.2 9.2-.6-4.6-2.2-7.6-9.2-9.2 7-1.6 8.6-4.6 9.2-9.2z"),
    "star" to listOf("m12 3.5 2.6 5.4 5.9.8-4.3 4.1 1 5.8L12 16.8l-5.2 2.8 1-5.8-4.3-4.1 5.9-.8z"),
    "apple" to listOf("M12 7c-1.5-1.2-4-1.4-5.6.2C4.6 9 4.8 13 6.6 16.3 8 18.8 9.8 20.5 12 19.6c2.2.9 4-.8 5.4-3.3 1.8-3.3 2-7.3.2-9.1C16 5.6 13.5 5.8 12 7z","M12 7c0-2 1-3.5 3-4"),
    "eye" to listOf("M2.5 12S6 5.5 12 5.5 21.5 12 21.5 12 18 18.5 12 18.5 2.5 12 2.5 12z","M9 12a3 3 0 1 0 6 0a3 3 0 1 0 -6 0"),
    "plus" to listOf("M12 4.5v15M4.5 12h15"),
    "cube" to listOf("m12 3 8 4.5v9L12 21l-8-4.5v-9z","m4 7.5 8 4.5 8-4.5M12 12v9"),
    "cards" to listOf("M6 5h8a2 2 0 0 1 2 2v11a2 2 0 0 1-2 2H6a2 2 0 0 1-2-2V7a2 2 0 0 1 2-2z","M14 7l5 1.5-3.5 12.5-4-1"),
    "rune" to listOf("M8 3v18M8 7l8-4M8 12l8-4"),
    "dream" to listOf("M7 15a4 4 0 1 1 1-7.9A5.5 5.5 0 0 1 18.5 9 3.5 3.5 0 0 1 18 16H7z","M9 19h.01M12 20h.01M15 19h.01"),
    "harmony" to listOf("M9 18V6l10-2v12","M4 18a2.5 2.5 0 1 0 5 0a2.5 2.5 0 1 0 -5 0","M14 16a2.5 2.5 0 1 0 5 0a2.5 2.5 0 1 0 -5 0"),
    "diary" to listOf("M6 3.5h10.5a2 2 0 0 1 2 2v13a2 2 0 0 1-2 2H6z","M6 3.5a2 2 0 0 0-2 2v13a2 2 0 0 0 2 2M9.5 8.5h5.5M9.5 12h5.5"),
    "calendar" to listOf("M6.5 5h11a3 3 0 0 1 3 3v9a3 3 0 0 1-3 3h-11a3 3 0 0 1-3-3V8a3 3 0 0 1 3-3z","M3.5 10h17M8 3v4M16 3v4"),
    "compass" to listOf("M3.5 12a8.5 8.5 0 1 0 17 0a8.5 8.5 0 1 0 -17 0","m15.5 8.5-2 5-5 2 2-5z"),
    "globe" to listOf("M3.5 12a8.5 8.5 0 1 0 17 0a8.5 8.5 0 1 0 -17 0","M3.5 12h17M12 3.5c2.5 2.5 3.5 5.5 3.5 8.5s-1 6-3.5 8.5c-2.5-2.5-3.5-5.5-3.5-8.5s1-6 3.5-8.5z"),
    "gear" to listOf("M9 12a3 3 0 1 0 6 0a3 3 0 1 0 -6 0","M12 2.5v3M12 18.5v3M2.5 12h3M18.5 12h3M5.3 5.3l2.1 2.1M16.6 16.6l2.1 2.1M5.3 18.7l2.1-2.1M16.6 7.4l2.1-2.1"),
    "info" to listOf("M3.5 12a8.5 8.5 0 1 0 17 0a8.5 8.5 0 1 0 -17 0","M12 11v5.5M12 7.8h.01")
)

/**
 * Keys are the names passed to namedIcon, not the table entry that was used. An unknown name such
 * as "foo" therefore gets its own entry built from the star paths. Nothing in this file removes
 * entries, so the map keeps one ImageVector per distinct name requested.
 */
private val cache = HashMap<String, ImageVector>()

/** The named vector icon from the table; an unknown name gets the star. */
fun namedIcon(name: String): ImageVector = cache.getOrPut(name) {
    // getValue serves as the fallback because "star" is present in PATHS; if it were absent,
    // getValue would throw NoSuchElementException instead of returning null. toTypedArray turns
    // the List<String> into an Array<String> so the spread operator can pass it as lineIcon's
    // vararg. For example, "home" passes three strings. The requested name is passed as the first
    // argument, even when the star paths are used.
    lineIcon(name, *(PATHS[name] ?: PATHS.getValue("star")).toTypedArray())
}
