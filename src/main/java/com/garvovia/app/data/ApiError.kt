package com.garvovia.app.data

// An error returned by the API; `field` names the rejected field, when there is one.
class ApiError(val status: Int, override val message: String, val field: String? = null) : Exception(message)
