package com.brirenix.android.cloud

/** The venue's "now" in its local zone: day-of-week (ISO 1=Mon..7=Sun), minute-of-day, and a
 *  YYYYMMDD date — plus the *previous* local day for the cross-midnight branch. Produced from
 *  an instant by [LocalClock]. */
data class LocalMoment(
    val dayOfWeek: Int,
    /** 0..1439. */
    val minuteOfDay: Int,
    val date: Int,
    val prevDayOfWeek: Int,
    val prevDate: Int,
    /** 0..59 — seconds within the current local minute. */
    val secondOfMinute: Int = 0,
)
