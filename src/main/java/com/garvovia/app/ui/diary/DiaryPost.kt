package com.garvovia.app.ui.diary

import kotlinx.serialization.Serializable

/** Отметка дня для POST /api/diary: настроение и силы 1–5, метка, заметка. */
@Serializable
data class DiaryPost(val mood: Int, val energy: Int, val tag: String? = null, val note: String = "")
