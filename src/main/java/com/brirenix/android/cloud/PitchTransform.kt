package com.brirenix.android.cloud

/**
 * Аффинное отображение «точка в `src` → точка в `dst`» одной ячейки:
 *
 * ```
 * dst_x = sx·x + tx
 * dst_y = sy·y + ty
 * ```
 */
data class PitchTransform(val sx: Float, val sy: Float, val tx: Float, val ty: Float) {
    fun mapX(x: Float): Float = sx * x + tx
    fun mapY(y: Float): Float = sy * y + ty
    /**
     * Divides by sx; a zero scale yields infinity or NaN.
     */
    fun invX(x: Float): Float = (x - tx) / sx
    fun invY(y: Float): Float = (y - ty) / sy

    /** Значения матрицы 3×3 построчно (row-major), как для `Matrix.setValues`. */
    fun matrixValues(): FloatArray =
        floatArrayOf(sx, 0f, tx, 0f, sy, ty, 0f, 0f, 1f)

    /** Тот же маппинг, отнесённый к началу координат (ox, oy). */
    fun shifted(ox: Int, oy: Int): PitchTransform = PitchTransform(sx, sy, tx - ox, ty - oy)

    companion object {
        fun of(src: ViewRect, dst: ViewRect): PitchTransform {
            // Float division; src width and height are positive after parsing, so no division by
            // zero. Example: src width 64 onto dst 128 gives sx = 2.
            val sx = dst.width.toFloat() / src.width
            val sy = dst.height.toFloat() / src.height
            // Chosen so src.x maps to dst.x: sx·src.x + tx = dst.x.
            return PitchTransform(sx, sy, dst.x - src.x * sx, dst.y - src.y * sy)
        }
    }
}
