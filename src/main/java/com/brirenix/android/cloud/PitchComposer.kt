package com.brirenix.android.cloud

import kotlin.math.floor

/**
 * Собирает кадр для вывода: переносит каждую ячейку из холста-источника в её место
 * в выходном окне.
 */
object PitchComposer {

    /** Чёрный ARGB — фон вне ячеек. */
    const val BLACK: Int = -0x1000000

    /**
     * Окно [outW]×[outH] с левым верхним углом в [outX]/[outY] на холсте устройства.
     *
     * [canvas] — плотный буфер источника размером `map.canvasWidth * map.canvasHeight`.
     * Цикл идёт по пикселям выхода внутри каждой ячейки, для каждого берётся ближайший пиксель
     * источника, зажатый в границы src ячейки. Где ячейки перекрываются, остаётся та, что
     * закрашена позже.
     */
    fun compose(
        canvas: IntArray,
        map: PitchMap,
        outX: Int,
        outY: Int,
        outW: Int,
        outH: Int,
    ): IntArray {
        // The canvas is indexed as row * canvasWidth + column, so any other size would read out of
        // range or shift rows.
        require(canvas.size == map.canvasWidth * map.canvasHeight) { "canvas size mismatch" }
        val out = IntArray(outW * outH) { BLACK }
        for (cell in map.cells) {
            val t = cell.transform
            val x0 = maxOf(cell.dst.x, outX)
            val y0 = maxOf(cell.dst.y, outY)
            val x1 = minOf(cell.dst.right, outX + outW)
            val y1 = minOf(cell.dst.bottom, outY + outH)
            // A cell that lies entirely outside the output window has an empty intersection and is
            // skipped.
            if (x0 >= x1 || y0 >= y1) continue
            val w = x1 - x0
            // Столбцы источника одинаковы для всех строк ячейки.
            val cols = IntArray(w) { i ->
                floor(t.invX(x0 + i + 0.5f)).toInt().coerceIn(cell.src.x, cell.src.right - 1)
            }
            for (y in y0 until y1) {
                val row = floor(t.invY(y + 0.5f)).toInt().coerceIn(cell.src.y, cell.src.bottom - 1)
                    .let { it * map.canvasWidth }
                // The offset already subtracts outX, so adding an absolute x gives the output
                // index; for outX=10, outW=100, y=outY+2, x=15 the index is 200 - 10 + 15 = 205.
                val rowOut = (y - outY) * outW - outX
                for (i in 0 until w) {
                    out[rowOut + x0 + i] = canvas[row + cols[i]]
                }
            }
        }
        return out
    }
}
