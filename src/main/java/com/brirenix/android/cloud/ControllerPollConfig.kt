/*
 * Turns the loosely typed `controller` config section into a ControllerPollConfig, adding a
 * warning for each value it replaces rather than throwing. poll and poll_interval_sec are read
 * independently, so a bad value in one leaves the other intact; the interval is clamped last,
 * whatever its source.
 */
package com.brirenix.android.cloud

/**
 * Настройки опроса контроллера: `controller.poll` / `controller.poll_interval_sec`.
 * Дефолт — вкл. / 60 с.
 */
data class ControllerPollConfig(
    val poll: Boolean = true,
    val intervalSec: Int = DEFAULT_INTERVAL_SEC,
) {
    /**
     * Multiplying by a Long makes the product a Long, so 60 s gives 60000 ms.
     */
    val intervalMs: Long get() = intervalSec * 1000L

    companion object {
        const val MIN_INTERVAL_SEC = 15
        const val MAX_INTERVAL_SEC = 86400
        const val DEFAULT_INTERVAL_SEC = 60

        val DEFAULT = ControllerPollConfig()

        /**
         * Разбирает секцию `controller`; плохие значения заменяются дефолтом
         * с предупреждением, интервал ограничивается
         * [MIN_INTERVAL_SEC]..[MAX_INTERVAL_SEC].
         */
        fun fromMap(
            v: Any?,
            warnings: MutableList<String>,
        ): ControllerPollConfig {
            // A missing section is not an error and adds no warning; a present section of any
            // non-map type does.
            if (v == null) return DEFAULT
            val m = v as? Map<*, *>
            if (m == null) {
                warnings.add("controller: object expected")
                return DEFAULT
            }
            var poll = true
            // A number counts as true unless it truncates to zero, so 0.5 reads as false.
            m["poll"]?.let { p ->
                when (p) {
                    is Boolean -> poll = p
                    is Number -> poll = p.toInt() != 0
                    else ->
                        when (p.toString().trim().lowercase()) {
                            "1", "true", "on", "yes" -> poll = true
                            "0", "false", "off", "no" -> poll = false
                            // Неизвестное значение: остаётся true, с предупреждением.
                            else -> warnings.add("controller.poll: bad value '$p', true used")
                        }
                }
            }
            // Strings are parsed as doubles and truncated, so "90.7" yields 90.
            val rawInterval =
                when (val raw = m["poll_interval_sec"]) {
                    null -> DEFAULT_INTERVAL_SEC
                    is Number -> raw.toInt()
                    else ->
                        raw.toString().trim().toDoubleOrNull()?.toInt()
                            ?: DEFAULT_INTERVAL_SEC.also {
                                warnings.add("controller.poll_interval_sec: bad value '$raw', $DEFAULT_INTERVAL_SEC used")
                            }
                }
            // Clamping sends 5 to 15 and 100000 to 86400, each with a warning.
            val sec = rawInterval.coerceIn(MIN_INTERVAL_SEC, MAX_INTERVAL_SEC)
            if (sec != rawInterval) {
                warnings.add("controller.poll_interval_sec: $rawInterval -> $sec (min $MIN_INTERVAL_SEC)")
            }
            return ControllerPollConfig(poll, sec)
        }
    }
}
