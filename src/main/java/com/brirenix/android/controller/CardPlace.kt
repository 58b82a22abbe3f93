/*
 * Holds one card's screen rectangle and grid cell under its port/index address, and converts it to
 * and from a string-keyed map. fromMap restores the constructor's 160×80 default size when width
 * or height is absent.
 */
package com.brirenix.android.controller

/**
 * Место карты на экране: [port]/[index] — адрес карты; [x]/[y]/[width]/[height] —
 * позиция и размер; [row]/[col] — позиция в сетке.
 */
data class CardPlace(
    var port: Int,
    var index: Int,
    var x: Int = 0,
    var y: Int = 0,
    var width: Int = 160,
    var height: Int = 80,
    var row: Int? = null,
    var col: Int? = null,
    var model: String = "",
) {
    /**
     * Exclusive edges: x 10 with width 160 gives right 170.
     */
    val right: Int get() = x + width
    val bottom: Int get() = y + height
    /**
     * Address-only identity for lookups; unlike equals, it ignores position, size and model.
     */
    val key: Pair<Int, Int> get() = port to index

    fun toMap(): Map<String, Any?> = linkedMapOf(
        "port" to port, "index" to index, "x" to x, "y" to y,
        "width" to width, "height" to height, "row" to row,
        "col" to col, "model" to model,
    )

    companion object {
        fun fromMap(d: Map<String, Any?>): CardPlace = CardPlace(
            port = JsonValues.int(d["port"]), index = JsonValues.int(d["index"]),
            x = JsonValues.int(d["x"]), y = JsonValues.int(d["y"]),
            width = JsonValues.int(d["width"] ?: 160),
            height = JsonValues.int(d["height"] ?: 80),
            row = JsonValues.intOrNull(d["row"]),
            col = JsonValues.intOrNull(d["col"]),
            model = d["model"]?.toString() ?: "",
        )
    }
}
