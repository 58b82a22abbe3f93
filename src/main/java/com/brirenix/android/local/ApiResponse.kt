package com.brirenix.android.local

/** Ответ локального REST-API. */
data class ApiResponse(val status: Int, val body: String, val contentType: String = "application/json; charset=utf-8")
