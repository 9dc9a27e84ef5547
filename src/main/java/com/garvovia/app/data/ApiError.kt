package com.garvovia.app.data

// Erro devolvido pela API; `field` nomeia o campo rejeitado, quando houver.
class ApiError(val status: Int, override val message: String, val field: String? = null) : Exception(message)
