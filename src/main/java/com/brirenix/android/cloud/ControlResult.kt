package com.brirenix.android.cloud

/**
 * Результат выполнения команды на устройстве (+ поле data с данными ответа).
 */
data class ControlResult(
    val ok: Boolean,
    val message: String,
    val data: Map<String, Any?>? = null,
)
