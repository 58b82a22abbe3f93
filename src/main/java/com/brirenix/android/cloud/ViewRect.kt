package com.brirenix.android.cloud

import kotlin.math.floor

/**
 * Viewport — это пиксельный прямоугольник `{x, y, width, height}`:
 * какую часть общей B×H стены закрывает устройство. Так одна физическая стена
 * (контроллер с B×H пикселей) режется на два LED-плеера левым/правым куском.
 *
 * Здесь только чистая логика (без android.*): модель и парсинг.
 */
data class ViewRect(val x: Int, val y: Int, val width: Int, val height: Int) {

    /**
     * Exclusive edge: for 0,0,1920,1080 right is 1920, one past the last column.
     */
    val right get() = x + width
    val bottom get() = y + height

    fun toMap(): Map<String, Any> =
        linkedMapOf("x" to x, "y" to y, "width" to width, "height" to height)

    /**
     * Geometry-style form: 960x540 at offset 960,0 prints "960x540+960+0".
     */
    override fun toString() = "${width}x${height}+${x}+${y}"

    companion object {
        /** Потолок геометрии. */
        const val MAX = 16384

        /**
         * Парсинг прямоугольника: числа принимаются только с целым значением,
         * строки — только с целым числом. `width/height` ≥ 1,
         * `x/y` ≥ 0 (по умолчанию 0), `≤ MAX`. null → null (тихая отмена);
         * невалидное → причина в [errors].
         */
        fun fromMap(v: Any?, errors: MutableList<String>? = null, what: String = "viewport"): ViewRect? {
            if (v == null) return null
            val m = v as? Map<*, *> ?: run {
                errors?.add("$what: object expected")
                return null
            }
            fun num(k: String): Int? {
                val n = m[k]
                return when (n) {
                    is Number -> if (n.toDouble() == floor(n.toDouble())) n.toInt() else null
                    is String -> n.trim().toIntOrNull()
                    else -> null
                }
            }
            // A missing or blank x or y becomes 0; a non-integer one becomes -1, which the range
            // check rejects.
            fun offset(k: String): Int = if (m[k]?.toString().isNullOrBlank()) 0 else num(k) ?: -1
            val x = offset("x")
            val y = offset("y")
            val w = num("width")
            val h = num("height")
            // Null width or height already makes the rectangle invalid, so w and h are non-null
            // below.
            val ok = w != null && h != null && w > 0 && h > 0 &&
                x in 0..MAX && y in 0..MAX && w <= MAX && h <= MAX
            if (!ok) {
                errors?.add("$what: bad rectangle $v")
                return null
            }
            return ViewRect(x, y, w, h)
        }
    }
}
