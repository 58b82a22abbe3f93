package com.brirenix.android.cloud

/** Планировщик зон: часы и отложенные задачи. */
interface ZoneTimer {
    /** Монотонные мс. */
    fun elapsedMs(): Long

    /** Стенные мс эпохи. */
    fun wallMs(): Long

    /** Запланировать [fire] через [delayMs]. */
    fun post(delayMs: Long, fire: () -> Unit)

    /** Отменить ожидающую задачу. */
    fun cancel()
}
