package com.brirenix.android.cloud

/**
 * Размер кадра для облака. Кадр вписывается в [maxSide]×[maxSide] БЕЗ увеличения
 * и с сохранением пропорций.
 */
object ScreenshotSizing {
    const val MAX_SIDE = 1280
    /** Шаги JPEG-качества по убыванию. */
    val JPEG_QUALITIES = intArrayOf(70, 55, 40)

    /** Целевой размер кадра (w, h) для исходных [width]×[height] (0,0 — пусто). */
    fun fit(width: Int, height: Int, maxSide: Int = MAX_SIDE): Pair<Int, Int> {
        if (width <= 0 || height <= 0) return 0 to 0
        val longSide = maxOf(width, height)
        // Frames are never enlarged, and a frame whose long side equals maxSide keeps its size.
        if (longSide <= maxSide) return width to height
        val scale = maxSide.toDouble() / longSide
        // For example, 2560×1440 scales by 0.5 to 1280×720, and each side is at least 1.
        return maxOf(1, Math.round(width * scale).toInt()) to maxOf(1, Math.round(height * scale).toInt())
    }
}
