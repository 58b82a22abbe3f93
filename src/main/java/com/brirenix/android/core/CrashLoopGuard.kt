package com.brirenix.android.core

/**
 * Detects a crash loop: if [maxCrashes] crashes (3 by default) fall into one
 * [windowMs] window (10 minutes), reports a pause lasting [pauseMs] (30 minutes)
 * after the last of them.
 */
internal class CrashLoopGuard(
    private val store: CrashStore,
    private val clock: () -> Long = System::currentTimeMillis,
    private val maxCrashes: Int = 3,
    private val windowMs: Long = 10 * 60_000,
    private val pauseMs: Long = 30 * 60_000,
) {
    fun paused(): Boolean {
        // Crashes are assumed ordered by time in store.all(); the sliding check below depends on
        // it.
        val recent = store.all().map { it.atMs }
            .filter { clock() - it in 0..(windowMs + pauseMs) } // clock skew / ancient files are not crashes
        if (recent.size < maxCrashes) return false
        for (i in recent.size - 1 downTo maxCrashes - 1) {
            // Scans windows newest first: once maxCrashes crashes fit in windowMs, the pause
            // counts from the last of them, e.g. crashes at 0, 4 and 9 minutes pause until minute
            // 39.
            if (recent[i] - recent[i - maxCrashes + 1] <= windowMs) return clock() - recent[i] < pauseMs
        }
        return false
    }
}
