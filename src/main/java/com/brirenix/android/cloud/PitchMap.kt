/*
 * Turns a pitch map given as JSON text or as an already parsed map into a checked PitchMap, and
 * writes it back out through toMap and toJson. fromJson trims the text, treats blank text or the
 * literal null as no map and records no error, unwraps an optional pitch_map wrapper, and passes
 * the result to fromMap. fromMap checks the canvas, then the cell count, then each cell's port,
 * index, src and dst in that order. It stops at the first bad value, adds one message to errors
 * when a list is given, and returns null.
 */
package com.brirenix.android.cloud

import com.brirenix.android.core.Json
import org.json.JSONException
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.floor

/**
 * Карта разметки модульной стены: холст [canvasWidth]×[canvasHeight] и список ячеек `cells`,
 * каждая из которых переносит прямоугольник `src` холста в прямоугольник `dst` вывода.
 */
data class PitchMap(
    val canvasWidth: Int,
    val canvasHeight: Int,
    val cells: List<PitchCell>,
) {
    /** Прямоугольник-огибающая всех `dst` — сколько реально занимает вывод на [canvas]. */
    val outputBounds: ViewRect
        get() {
            // There must be at least one cell, because minOf and maxOf throw on an empty list;
            // fromMap never builds a map without cells.
            val x0 = cells.minOf { it.dst.x }
            val y0 = cells.minOf { it.dst.y }
            val x1 = cells.maxOf { it.dst.right }
            val y1 = cells.maxOf { it.dst.bottom }
            return ViewRect(x0, y0, x1 - x0, y1 - y0)
        }

    /** Полный холст: от (0,0) до (canvasWidth, canvasHeight). */
    val canvas: ViewRect get() = ViewRect(0, 0, canvasWidth, canvasHeight)

    fun toMap(): Map<String, Any?> = linkedMapOf(
        "canvas" to linkedMapOf("width" to canvasWidth, "height" to canvasHeight),
        "cells" to cells.map { it.toMap() },
    )

    fun toJson(): String = Json.encode(toMap())

    companion object {
        const val MAX_CANVAS = 4096
        const val MAX_PORT = 16 // порт книги — 1..16
        const val MAX_INDEX = 255 // индекс синка — 0..255
        const val MAX_CELLS = 16

        // A null result means either that v was null, in which case no message is added, or that
        // validation failed, in which case exactly one message is appended; what is the prefix
        // used in those messages.
        fun fromMap(v: Any?, errors: MutableList<String>? = null, what: String = "pitch_map"): PitchMap? {
            if (v == null) return null
            val m = v as? Map<String, Any?>
                ?: return fail(errors, "$what: object expected")

            val canvas = m["canvas"] as? Map<String, Any?>
                ?: return fail(errors, "$what.canvas: object {width,height} expected")
            val cw = canvas["width"].intOf()
            val ch = canvas["height"].intOf()
            if (cw == null || ch == null || cw !in 1..MAX_CANVAS || ch !in 1..MAX_CANVAS) {
                return fail(errors, "$what.canvas: width/height must be integers 1..$MAX_CANVAS")
            }

            val rawCells = m["cells"] as? List<*>
                ?: return fail(errors, "$what.cells: array expected")
            if (rawCells.isEmpty()) return fail(errors, "$what.cells: at least one cell expected")
            if (rawCells.size > MAX_CELLS) return fail(errors, "$what.cells: at most $MAX_CELLS cells (got ${rawCells.size})")

            val cells = ArrayList<PitchCell>(rawCells.size)
            // forEachIndexed is inline, so each return inside the lambda leaves fromMap itself,
            // and the first bad cell rejects the whole map.
            rawCells.forEachIndexed { i, raw ->
                val pm = raw as? Map<String, Any?>
                    ?: return fail(errors, "$what.cells[$i]: object expected")
                val port = pm["port"].intOf()
                if (port == null || port !in 1..MAX_PORT) {
                    return fail(errors, "$what.cells[$i].port: 1..$MAX_PORT expected (1-based)")
                }
                val index = pm["index"].intOf()
                if (index == null || index !in 0..MAX_INDEX) {
                    return fail(errors, "$what.cells[$i].index: 0..$MAX_INDEX expected (0-based)")
                }
                val src = rect(pm["src"])
                    ?: return fail(errors, "$what.cells[$i].src: {x,y,width,height} with x,y >= 0, width,height > 0 expected")
                // Only src is checked against the canvas size; dst is only checked for shape.
                if (src.right > cw || src.bottom > ch) {
                    return fail(errors, "$what.cells[$i].src $src is outside the canvas ${cw}x${ch}")
                }
                val dst = rect(pm["dst"])
                    ?: return fail(errors, "$what.cells[$i].dst: {x,y,width,height} with x,y >= 0, width,height > 0 expected")
                cells.add(PitchCell(port = port, index = index, src = src, dst = dst))
            }

            return PitchMap(canvasWidth = cw, canvasHeight = ch, cells = cells)
        }

        fun fromJson(text: String?, errors: MutableList<String>? = null): PitchMap? {
            val t = text?.trim().orEmpty()
            // The literal text null counts as an absent map, just like blank text.
            if (t.isEmpty() || t == "null") return null
            val root = try {
                JSONObject(t)
            } catch (e: JSONException) {
                return fail(errors, "pitch_map: invalid JSON (${e.message})")
            }
            val map = Protocol.toMap(root)
            // Допускаем и «голую» карту, и обёртку `pitch_map`.
            val body = if (map.containsKey("canvas") || !map.containsKey("pitch_map")) map else map["pitch_map"]
            return fromMap(body, errors)
        }

        private fun Any?.intOf(): Int? = when (this) {
            is Number -> toDouble().let { if (it == floor(it) && it.isFinite() && abs(it) <= Int.MAX_VALUE) it.toInt() else null }
            is String -> trim().toIntOrNull()
            else -> null
        }

        private fun rect(v: Any?): ViewRect? {
            val m = v as? Map<String, Any?> ?: return null
            // All four keys must parse as integers before ViewRect.fromMap is called; a null from
            // fromMap also rejects the rectangle.
            for (k in listOf("x", "y", "width", "height")) if (m[k].intOf() == null) return null
            return ViewRect.fromMap(m)
        }

        // The return type is PitchMap? so that call sites can write return fail(...) directly.
        private fun fail(errors: MutableList<String>?, msg: String): PitchMap? {
            errors?.add(msg)
            return null
        }
    }
}
