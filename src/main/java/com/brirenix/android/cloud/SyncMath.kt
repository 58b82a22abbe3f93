package com.brirenix.android.cloud

/**
 * Математика позиции внутри медиа для синхронного воспроизведения: без состояния.
 */
object SyncMath {
    // Ожидаемая позиция в медиа: фаза цикла; для duration_ms <= 0 позиция просто
    // полное время, прошедшее с якоря (coerceAtLeast(0): устройство чуть раньше якоря
    // сидит на 0, а не уносится в минус).
    fun expectedPosition(itemOffsetMs: Long, mediaDurationMs: Long): Long =
        if (mediaDurationMs <= 0L) itemOffsetMs.coerceAtLeast(0L)
        else SyncSchedule.floorMod(itemOffsetMs, mediaDurationMs)

    // Дельта фактической позиции от ожидаемой, нормализованная в
    // [-mediaDuration/2, mediaDuration/2]. Для duration_ms <= 0 позиция
    // не зациклена: нормализация выключена.
    fun drift(actualMs: Long, expectedMs: Long, mediaDurationMs: Long): Long {
        var d = actualMs - expectedMs
        if (mediaDurationMs > 0) {
            // Picks the shorter way round the loop: with duration 1000, actual 950 and expected
            // 50, d = 900 becomes -100 (100 ms behind).
            if (d > mediaDurationMs / 2) d -= mediaDurationMs
            else if (d < -(mediaDurationMs / 2)) d += mediaDurationMs
        }
        return d
    }
}
