package com.brirenix.android.cloud

/**
 * План раскладки разматывания [map] относительно `[bounds]`: [ops] — по операции на ячейку
 * карты, с координатами, отнесёнными к началу [bounds]. По умолчанию [bounds] — огибающая [map].
 */
class PitchPlan(
    val map: PitchMap,
    val bounds: ViewRect = map.outputBounds,
) {
    /** Размер холста карты. */
    val canvasWidth: Int get() = map.canvasWidth
    val canvasHeight: Int get() = map.canvasHeight
    /**
     * Одна операция разматывания: сдвинутый по `dst` прямоугольник [clip] (в координатах
     * относительно [bounds]) и [transform].
     */
    class Op(val cell: PitchCell, val clip: ViewRect, val transform: PitchTransform)

    /**
     * Built once at construction; bounds is fixed, so the ops never change afterwards.
     */
    val ops: List<Op> = map.cells.map { cell ->
        Op(
            cell = cell,
            clip = ViewRect(cell.dst.x - bounds.x, cell.dst.y - bounds.y, cell.dst.width, cell.dst.height),
            transform = cell.transform.shifted(bounds.x, bounds.y),
        )
    }

    /**
     * Compares only map and bounds because ops are derived entirely from them.
     */
    override fun equals(other: Any?): Boolean =
        other is PitchPlan && other.map == map && other.bounds == bounds

    override fun hashCode(): Int = 31 * map.hashCode() + bounds.hashCode()
}
