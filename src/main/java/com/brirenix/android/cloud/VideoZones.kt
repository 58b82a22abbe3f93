package com.brirenix.android.cloud

import kotlin.math.min
import kotlin.ranges.coerceIn

/**
 * Решение о числе одновременных видеозон по возможностям устройства:
 * версия API, объём RAM и число экземпляров аппаратного H.264-декодера.
 */
object VideoZones {
    const val MAX = 4
    const val AUTO_MAX = 2

    /** Нижний RAM-гейт двухзонного режима, МБ. */
    const val MIN_RAM_MB = 1536L

    data class Probe(
        val sdkInt: Int,
        val totalRamMb: Long?,
        /** Максимум экземпляров аппаратного H.264-декодера, null = декодера нет/не узнали. */
        val hwAvcMaxInstances: Int?,
        val soc: String? = null,
    )

    data class Decision(val maxZones: Int, val reason: String)

    fun decide(p: Probe): Decision {
        /**
         * The checks run in order, and the first failing gate decides a single zone along with its
         * reason text.
         */
        if (p.sdkInt < 23) {
            return Decision(1, "Android API ${p.sdkInt} < 23: один видеодекодер")
        }
        val ram = p.totalRamMb
            ?: return Decision(1, "объём RAM неизвестен")
        if (ram < MIN_RAM_MB) {
            return Decision(1, "RAM $ram МБ < $MIN_RAM_MB МБ")
        }
        val maxInstances = p.hwAvcMaxInstances
            ?: return Decision(1, "нет аппаратного H.264-декодера")
        if (maxInstances < 2) {
            return Decision(1, "аппаратный декодер допускает $maxInstances экземпляр")
        }
        /**
         * The zone count is capped at AUTO_MAX even when the decoder allows more; 4 instances give
         * 2 zones.
         */
        val zones = min(AUTO_MAX, maxInstances)
        val soc = p.soc?.let { ", $it" } ?: ""
        return Decision(
            zones,
            "аппаратный H.264: до $maxInstances экземпляров, RAM $ram МБ$soc",
        )
    }

    /**
     * Эффективное значение: [override] (если не null и ≥1) заменяет [device];
     * результат зажимается в 1..MAX.
     */
    fun effective(device: Int, override: Int?): Int {
        val o = override?.takeIf { it >= 1 }
        // An override of 0 or below is ignored, and the result is clamped to 1..4, so an override
        // of 9 gives 4.
        return (o ?: device).coerceIn(1, MAX)
    }
}
