package com.brirenix.android.gateway

/** Итог операции шлюза. */
data class GwOutcome(
    val ok: Boolean,
    val message: String,
    val data: Map<String, Any?>? = null,
    /** Вызвать после ответа клиенту. */
    val after: (() -> Unit)? = null
)
