package com.brirenix.android.cloud

/**
 * Одна ячейка кадра: «что взять из источника (src) и куда вписать на холсте устройства (dst)».
 *
 * [transform] вычисляется отдельным свойством, чтобы равенство/хэш/toString шли по четырём полям,
 * а не по производным коэффициентам.
 *
 * @property dst позиция на холсте устройства
 */
data class PitchCell(val port: Int, val index: Int, val src: ViewRect, val dst: ViewRect) {

    /**
     * This is recomputed on every access, so callers inside loops should read it once.
     */
    val transform: PitchTransform get() = PitchTransform.of(src, dst)

    fun toMap(): Map<String, Any> = linkedMapOf(
        "port" to port,
        "index" to index,
        "src" to src.toMap(),
        "dst" to dst.toMap(),
    )
}
