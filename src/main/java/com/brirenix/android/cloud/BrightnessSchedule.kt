package com.brirenix.android.cloud

/** Pure logic of the brightness schedule: which entry is current at [m]; the nearest one
 *  at or before the current minute. Before the first entry of the day the last entry
 *  still applies; a single entry applies around the clock. */
object BrightnessSchedule {
    fun select(entries: List<BrightnessEntry>, m: LocalMoment): BrightnessEntry? {
        if (entries.isEmpty()) return null
        // Sorting a copy makes the result independent of the order entries arrive in.
        val sorted = entries.sortedBy { it.minute }
        // With entries at 480 and 1200, minute 300 picks 1200, since the previous day's last entry
        // still holds.
        return sorted.lastOrNull { it.minute <= m.minuteOfDay } ?: sorted.last()
    }
}
