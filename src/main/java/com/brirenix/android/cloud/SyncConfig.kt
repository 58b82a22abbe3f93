/*
 * Holds a sync group's shared anchor time and drift tolerance, parsed from a loosely typed map by
 * fromMap. An absent section yields null with no warning. A malformed section, a missing group_id
 * or a bad epoch_ms yields null plus a warning, which disables sync. A bad tolerance only falls
 * back to the default.
 */
package com.brirenix.android.cloud

// Общее синхронное время устройств группы.
data class SyncConfig(
    val groupId: String,        // устройства с одним group_id — одна группа
    val epochMs: Long,          // якорь (unix-ms): слайды идут по кругу синхронно к нему
    val toleranceMs: Long = DEFAULT_TOLERANCE_MS,
) {
    companion object {
        const val DEFAULT_TOLERANCE_MS = 80L // допустимое отклонение по умолчанию

        /**
         * Парсит секцию sync:. group_id обязателен (иначе синхронизация выключена).
         * tolerance_ms вне 20..5000 → дефолт + warn.
         */
        fun fromMap(v: Any?, warnings: MutableList<String>): SyncConfig? {
            if (v == null) return null
            val m = v as? Map<*, *> ?: run {
                warnings.add("sync: must be an object, ignored"); return null
            }

            // A whole-valued number such as 42.0 becomes "42", so a numeric id matches the same id
            // given as a string. A value like 4.5 keeps its toString form.
            val groupId = when (val g = m["group_id"]) {
                is String -> g.trim()
                is Number -> if (g.toDouble() == kotlin.math.floor(g.toDouble())) g.toLong().toString() else g.toString()
                else -> ""
            }
            if (groupId.isEmpty()) {
                warnings.add("sync: group_id is required, sync disabled"); return null
            }

            // A string epoch is parsed as a double and then truncated, so "1500.9" gives 1500.
            // Unparsable text gives null.
            val epochMs = (m["epoch_ms"] as? Number)?.toLong()
                ?: (m["epoch_ms"] as? String)?.trim()?.toDoubleOrNull()?.toLong()
            if (epochMs == null || epochMs < 0L) {
                warnings.add("sync: epoch_ms must be a number >= 0, sync disabled"); return null
            }

            val tolerance = when (val t = m["tolerance_ms"]) {
                null -> DEFAULT_TOLERANCE_MS
                is Number -> t.toLong().let { if (it in 20..5000) it else {
                    warnings.add("sync: tolerance_ms must be 20..5000, ${DEFAULT_TOLERANCE_MS} used"); DEFAULT_TOLERANCE_MS
                }}
                else -> { warnings.add("sync: bad tolerance_ms, $DEFAULT_TOLERANCE_MS used"); DEFAULT_TOLERANCE_MS }
            }
            return SyncConfig(groupId, epochMs, tolerance)
        }
    }
}
