package com.brirenix.android.cloud

/** Decides whether the screen should be OFF at a given moment, from the
 *  [TimeWindow] schedule. Pure + side-effect free.
 *
 *  Returns true when ANY window contains [m]. */
object PowerSchedule {
    /**
     * An empty list is never off, since any() on no elements is false.
     */
    fun isOff(windows: List<TimeWindow>, m: LocalMoment): Boolean =
        windows.any { it.matches(m) }
}
