package com.garvovia.app.data

import kotlinx.serialization.Serializable

/** Пакет вопросов для докупки. */
@Serializable
data class AskPack(val n: Int = 0, val price: Int = 0)
