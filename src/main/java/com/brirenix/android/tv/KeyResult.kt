package com.brirenix.android.tv

/**
 * Результат обработки клавиши.
 * consumed=true — гасим событие (меню обработало его целиком).
 * consumed=false — отдаём дальше системе (например, громкость).
 * action — сигнал для UI (показать/скрыть/сдвинуть выбор).
 */
data class KeyResult(
    val action: OverlayAction,
    val consumed: Boolean,
) {
    companion object {
        /**
         * PASS lets the system handle the key (volume, for example); EAT swallows it without any
         * UI signal.
         */
        val PASS = KeyResult(OverlayAction.NONE, consumed = false)
        val EAT  = KeyResult(OverlayAction.NONE, consumed = true)
    }
}
