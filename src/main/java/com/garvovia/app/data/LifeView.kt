package com.garvovia.app.data

import kotlinx.serialization.Serializable

/** Собранный «лист» жизни. */
@Serializable
data class LifeView(
    val title: String = "",
    val sections: List<String> = emptyList(),
    val open: Boolean = false,
    /** true = нужен ввод даты рождения. */
    val needBirth: Boolean = false,
    /** true = точное время рождения не введено. */
    val noTime: Boolean = false,
    val report: LifeReport? = null,
)
