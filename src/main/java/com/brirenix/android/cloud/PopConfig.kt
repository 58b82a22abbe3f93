/*
 * Turns the raw `pop` value into a PopConfig without ever throwing: bad input falls back to
 * defaults and adds a message to the caller's warnings list.
 */
package com.brirenix.android.cloud

/**
 * Настройки поля `pop` позиции: включено ли и период пакета в секундах.
 */
data class PopConfig(
    val enabled: Boolean = false,
    val batchSec: Int = DEFAULT_BATCH_SEC,
) {
    companion object {
        const val DEFAULT_BATCH_SEC = 300

        val DISABLED = PopConfig()

        /** Парс поля `pop` позиции. Ошибки — в warnings и значение по умолчанию. */
        fun fromMap(v: Any?, warnings: MutableList<String>): PopConfig {
            if (v == null) return DISABLED
            val m = v as? Map<*, *> ?: run {
                warnings += "pop: object expected"
                return DISABLED
            }
            // Any nonzero number counts as true, as do the strings "true", "1" or "yes" in any
            // case.
            val enabled = when (val e = m["enabled"]) {
                is Boolean -> e
                is Number -> e.toInt() != 0
                null -> false
                else -> e.toString().trim().lowercase() in setOf("true", "1", "yes")
            }
            val rawBatch = m["batch_sec"]
            // Fractions are truncated, so "2.9" gives 2; a non-numeric string gives -1, which the
            // range check rejects.
            val batch = when (val b = rawBatch) {
                null -> DEFAULT_BATCH_SEC
                is Number -> b.toInt()
                // строка с числом тоже принимается
                else -> b.toString().trim().toDoubleOrNull()?.toInt() ?: -1
            }
            // One second to one day; 0 or 90000 falls back to 300.
            val okBatch = batch in 1..86400
            // A missing field uses the default silently.
            if (rawBatch != null && !okBatch) {
                warnings += "pop.batch_sec: bad value '$rawBatch', $DEFAULT_BATCH_SEC used"
            }
            return PopConfig(
                enabled,
                if (okBatch) batch else DEFAULT_BATCH_SEC,
            )
        }
    }
}
