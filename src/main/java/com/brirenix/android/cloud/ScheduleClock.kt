package com.brirenix.android.cloud

/**
 * Single shared clock offset. `serverTimeSec` null or ≤ 0 → keep previous offset;
 * a difference within the threshold (60 s) resets the offset to 0.
 */
object ScheduleClock {
    const val THRESHOLD_MS = 60_000L

    /** server_clock − device_clock, ms. */
    @Volatile var offsetMs: Long = 0L
        private set

    fun now(): Long = System.currentTimeMillis() + offsetMs

    fun onServerTime(serverTimeSec: Double?, localMs: Long = System.currentTimeMillis()) {
        // A null, zero or negative server time leaves the offset unchanged.
        if (serverTimeSec == null || serverTimeSec <= 0.0) return
        // For example, server 1000.5 s against a local 1000000 ms gives d = 500, which is within
        // 60 s, so the offset becomes 0.
        val d = (serverTimeSec * 1000.0).toLong() - localMs
        offsetMs = if (kotlin.math.abs(d) <= THRESHOLD_MS) 0L else d
    }
}
