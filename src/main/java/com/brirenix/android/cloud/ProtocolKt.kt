@file:JvmName("ProtocolKt")

package com.brirenix.android.cloud

import org.json.JSONObject

// json-safe field extractors: an explicit `null` or a WRONG-TYPED present value reads as ABSENT
// instead of crashing. `optString` returns "" and `optDouble` returns NaN on a mismatch; a raw
// `optDouble().toLong()` would silently fabricate 0L from NaN.

/** String field, flattening null/"" → null so callers branch on `?:`. */
fun JSONObject.optStringOrNull(key: String): String? =
    if (!has(key) || isNull(key)) null else optString(key).ifEmpty { null }

/** Double field; null/missing/non-numeric (NaN) → null, never NaN. Used for the `ts` stamps
 *  and the `server_time` clock anchor. */
fun JSONObject.optDoubleOrNull(key: String): Double? {
    // has() alone is not enough: an explicit JSON null is present but must read as absent.
    if (!has(key) || isNull(key)) return null
    val d = optDouble(key)      // NaN when the value is a non-numeric string/array/object
    return if (d.isNaN()) null else d
}

/** Epoch-ms field. Null/missing/non-numeric (NaN) values read as ABSENT. */
fun JSONObject.optLongOrNull(key: String): Long? =
    if (!has(key) || isNull(key)) null else optDouble(key).takeUnless { it.isNaN() }?.toLong()
