package com.garvovia.app.pay

/** Покупка: данные, подпись, алгоритм подписи и токен погашения. */
data class Purchased(
    val data: String,
    val signature: String,
    val algorithm: String?,
    val token: String,
)
