package com.brirenix.android.core

import org.json.JSONArray
import org.json.JSONObject

/**
 * Значения → компактный однострочный JSON. Null пишется как `null` (ключ с null остаётся),
 * ключи идут в порядке обхода карты, так что вывод детерминирован (PeerToken его подписывает).
 * `/` не экранируется; NaN и бесконечности становятся `null`.
 */
object Json {

    fun encode(value: Any?): String = StringBuilder().also { write(it, value) }.toString()

    private fun write(out: StringBuilder, v: Any?) {
        when (v) {
            null -> out.append("null")
            is Boolean -> out.append(v)
            is Double -> out.append(if (v.isFinite()) v.toString() else "null")
            is Float -> out.append(if (v.isFinite()) v.toString() else "null")
            is Number -> out.append(v.toString())
            is JSONObject, is JSONArray -> out.append(v.toString())
            is Map<*, *> -> {
                out.append('{')
                var first = true
                for ((k, value) in v) {
                    if (!first) out.append(',')
                    first = false
                    string(out, k.toString())
                    out.append(':')
                    write(out, value)
                }
                out.append('}')
            }
            is Iterable<*> -> array(out, v.iterator())
            is Array<*> -> array(out, v.iterator())
            is IntArray -> array(out, v.iterator())
            is LongArray -> array(out, v.iterator())
            is DoubleArray -> array(out, v.iterator())
            is BooleanArray -> array(out, v.iterator())
            else -> string(out, v.toString())
        }
    }

    private fun array(out: StringBuilder, items: Iterator<*>) {
        out.append('[')
        var first = true
        for (item in items) {
            if (!first) out.append(',')
            first = false
            write(out, item)
        }
        out.append(']')
    }

    private fun string(out: StringBuilder, s: String) {
        out.append('"')
        for (c in s) {
            when (c) {
                '"' -> out.append("\\\"")
                '\\' -> out.append("\\\\")
                '\b' -> out.append("\\b")
                '\u000C' -> out.append("\\f")
                '\n' -> out.append("\\n")
                '\r' -> out.append("\\r")
                '\t' -> out.append("\\t")
                else -> if (c < ' ') out.append(String.format("\\u%04x", c.code)) else out.append(c)
            }
        }
        out.append('"')
    }
}
