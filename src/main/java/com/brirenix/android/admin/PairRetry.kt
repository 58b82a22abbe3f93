package com.brirenix.android.admin

import com.brirenix.android.cloud.PairResult

/**
 * Retry policy for pairing recovery.
 *
 * Only "network" and "server" pair failures are retried, and only within a bounded window after
 * the first failure; every other outcome is not retried. The clock is passed in by the caller.
 */
object PairRetry {
    /** Retry for at most 30 minutes after a pairing failure. */
    const val WINDOW_MS: Long = 30 * 60_000L

    /** Pause of 20 s between retries. */
    const val PAUSE_MS: Long = 20_000L

    /**
     * Whether a pair failure is worth retrying.
     *
     * @param r        the pair outcome
     * @param sinceMs  when the first retriable failure happened (epoch millis)
     * @param nowMs    current time (epoch millis)
     */
    fun retry(r: PairResult, sinceMs: Long, nowMs: Long): Boolean {
        // Success and any non-Failed outcome end the retry loop immediately.
        if (r !is PairResult.Failed) return false
        val retriable = r.error == "network" || r.error == "server"
        // Strictly less than: with sinceMs = 0, a failure at 1,799,999 ms retries, one at
        // 1,800,000 does not.
        return retriable && (nowMs - sinceMs) < WINDOW_MS
    }
}
