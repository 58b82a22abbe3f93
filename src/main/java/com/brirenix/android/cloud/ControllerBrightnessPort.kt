package com.brirenix.android.cloud

/**
 * Что ядру нужно от платформы: причина недоступности, чтение текущей
 * яркости и запись новой.
 */
interface ControllerBrightnessPort {
    /** Почему запись недоступна, или null. */
    fun unavailableReason(): String?

    /** percent 0-100 или null если не прочиталось. */
    fun current(): Double?

    fun write(percent: Int): ControlResult
}
