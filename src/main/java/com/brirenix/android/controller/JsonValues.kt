/*
 * Turns JSON text into plain Kotlin values and reads loosely typed fields from them. parse
 * tokenizes one value and passes it to unwrap, which recursively replaces org.json objects and
 * arrays with ordered maps and lists. The int, double, map and list readers then take fields from
 * that tree and fall back to a default or null instead of throwing. deepCopy duplicates such a
 * tree, rebuilding every map and list.
 */
package com.brirenix.android.controller

import java.math.BigDecimal
import java.math.BigInteger
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/** JSON → типизированные значения: JSONObject(org.json) → Map/List/примитивы. */
object JsonValues {

    fun parse(text: String): Any? {
        // Blank input yields null instead of a tokenizer error, but other malformed text still
        // throws.
        if (text.isBlank()) return null
        return unwrap(JSONTokener(text).nextValue())
    }

    fun unwrap(v: Any?): Any? = when (v) {
        // JSONObject.NULL is the org.json marker for JSON null, and it becomes Kotlin null.
        null, JSONObject.NULL -> null
        is JSONObject -> {
            // Порядок ключей сохраняем (LinkedHashMap).
            val m = LinkedHashMap<String, Any?>()
            val keys = v.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                m[k] = unwrap(v.opt(k))
            }
            m
        }
        is JSONArray -> List(v.length()) { unwrap(v.opt(it)) }
        else -> v
    }

    /**
     * Numbers and numeric strings go through Double and truncate toward zero, so 3.9 gives 3 and
     * "-2.7" gives -2. Unparsable strings return def.
     */
    fun int(v: Any?, def: Int = 0): Int = when (v) {
        is Number -> v.toDouble().toInt()          // усечение
        is String -> v.trim().toDoubleOrNull()?.toInt() ?: def
        is Boolean -> if (v) 1 else 0
        else -> def
    }

    /**
     * Unlike int, a Boolean or an unparsable string gives null here instead of a number.
     */
    fun intOrNull(v: Any?): Int? = when (v) {
        is Number -> v.toDouble().toInt()
        is String -> v.trim().toDoubleOrNull()?.toInt()
        else -> null
    }

    fun doubleOrNull(v: Any?): Double? = when (v) {
        is Number -> v.toDouble()
        is String -> v.trim().toDoubleOrNull()
        else -> null
    }

    /** Целое ли число в JSON-значении. */
    fun isJsonInt(v: Any?): Boolean = when (v) {
        is Int, is Long, is Short, is Byte, is BigInteger -> true
        is BigDecimal -> v.scale() <= 0 && v.stripTrailingZeros().scale() <= 0 && '.' !in v.toPlainString()
        else -> false
    }

    fun map(v: Any?): Map<String, Any?> =
        @Suppress("UNCHECKED_CAST") (v as? Map<String, Any?> ?: emptyMap())

    fun list(v: Any?): List<Any?> =
        @Suppress("UNCHECKED_CAST") (v as? List<Any?> ?: emptyList())

    /** Глубокая копия: Map и List копируются рекурсивно, ключи приводятся к строкам. */
    fun deepCopy(v: Any?): Any? = when (v) {
        is Map<*, *> -> LinkedHashMap<String, Any?>().also { dst ->
            v.forEach { (k, value) -> dst[k.toString()] = deepCopy(value) }
        }
        is List<*> -> v.map { deepCopy(it) }
        else -> v
    }
}
