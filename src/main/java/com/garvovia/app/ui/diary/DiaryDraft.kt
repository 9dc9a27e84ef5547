/*
 * Keeps one pending mood for the whole process; a successful diary save drops it.
 */
package com.garvovia.app.ui.diary

object DiaryDraft {
    var mood: Int? = null

    fun clear() { mood = null }
}
