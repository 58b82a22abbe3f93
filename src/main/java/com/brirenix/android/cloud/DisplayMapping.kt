package com.brirenix.android.cloud

import kotlin.math.roundToInt

/**
 * Чистая логика преобразования яркости/громкости и выбора состояния дисплея (без Android-API).
 */
object DisplayMapping {

    /**
     * Scale for system brightness, e.g. 50% -> 127.5 -> 128, and 128 -> 50%.
     */
    const val SYSTEM_MAX = 255
    /** windowBrightness для затемнения экрана средствами окна. */
    const val DIM_WINDOW = 0f

    /** Проценты 0..100 -> дискретный индекс 0..max. */
    fun percentToIndex(percent: Int, max: Int): Int =
        if (max > 0) (percent.coerceIn(0, 100) * max / 100f).roundToInt().coerceIn(0, max) else 0

    /** Индекс 0..max -> проценты; null если шкала пуста. */
    fun indexToPercent(index: Int, max: Int): Int? =
        if (max <= 0) null else ((index.coerceIn(0, max) * 100f) / max).roundToInt()

    /** Проценты -> system-брайтнес 0..255. */
    fun percentToSystem(percent: Int): Int =
        (percent.coerceIn(0, 100) * SYSTEM_MAX / 100f).roundToInt()

    /** system 0..255 -> проценты. */
    fun systemToPercent(value: Int): Int =
        (value.coerceIn(0, SYSTEM_MAX) * 100f / SYSTEM_MAX).roundToInt()

    /** Проценты -> windowBrightness (дробное 0..1); null если проценты не заданы. */
    fun percentToWindow(percent: Int?): Float? = percent?.let { it.coerceIn(0, 100) / 100f }

    /**
     * windowBrightness для главного окна:
     * black и режим отключения не BLACK -> DIM_WINDOW;
     * режимы SYSTEM/CONTROLLER -> null (окно не трогаем);
     * иначе проценты -> окно.
     */
    fun windowValue(black: Boolean, offMode: PowerOffMode, mode: BrightnessMode, percent: Int?): Float? =
        when {
            // Black overrides every mode unless offMode is BLACK; that check runs first, so SYSTEM
            // and CONTROLLER also dim.
            black && offMode != PowerOffMode.BLACK -> DIM_WINDOW
            // Returning null leaves window brightness alone, so the system or controller value
            // applies.
            mode == BrightnessMode.SYSTEM || mode == BrightnessMode.CONTROLLER -> null
            else -> percentToWindow(percent)
        }

    /** FLAG_KEEP_SCREEN_ON: false только при black в режиме SLEEP, иначе держим экран включённым. */
    fun keepScreenOn(black: Boolean, offMode: PowerOffMode): Boolean =
        !black || offMode != PowerOffMode.SLEEP
}
