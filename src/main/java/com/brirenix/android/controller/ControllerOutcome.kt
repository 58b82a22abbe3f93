package com.brirenix.android.controller

/** Результат операции с контроллером. */
data class ControllerOutcome(
    val ok: Boolean,
    val message: String,
    val data: Map<String, Any?>? = null,
)
