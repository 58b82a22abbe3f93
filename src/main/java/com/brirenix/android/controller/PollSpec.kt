package com.brirenix.android.controller

/**
 * Параметры одного опроса: `what` — код команды, `type`/`action` — тип и
 * действие, `body` — данные запроса или null.
 */
data class PollSpec(val what: Int, val type: Int, val action: Int, val body: Any? = null)
