package com.brirenix.android.cloud

import java.util.TimeZone

/** Minute boundaries at which the evaluated screen state ([PowerSchedule.isOff]) flips.
 *  An empty [windows] list → no boundaries (nothing to track).
 */
object PowerScheduleTimes {
    /** Absolute epoch-ms of the next minute boundary strictly after [nowMs]
     *  where [PowerSchedule.isOff] flips, scanning minute-by-minute up to
     *  [horizonMin] (default 8 days). Returns null
     *  when [windows] is empty or no flip occurs within the horizon. */
    fun nextChange(
        windows: List<TimeWindow>,
        tz: TimeZone,
        nowMs: Long,
        horizonMin: Int = 60 * 24 * 8,
    ): Long? {
        if (windows.isEmpty()) return null
        val nowOff = PowerSchedule.isOff(windows, LocalClock.at(nowMs, tz))
        // Rounds down to the current minute, then steps one minute forward, so the first probe is
        // strictly after nowMs; e.g. nowMs 125_000 probes from 180_000.
        val firstMin = (nowMs / 60_000L) * 60_000L + 60_000L
        for (i in 0 until horizonMin) {
            val tMs = firstMin + i * 60_000L
            // Only the first flip is reported; later flips in the horizon are not scanned for.
            if (PowerSchedule.isOff(windows, LocalClock.at(tMs, tz)) != nowOff) return tMs
        }
        return null
    }
}
