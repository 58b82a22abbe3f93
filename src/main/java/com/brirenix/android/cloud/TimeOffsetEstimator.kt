package com.brirenix.android.cloud

import kotlin.collections.ArrayDeque

/**
 * Estimates the clock offset between this device and the server from
 * `TimeSync` → `TimeSyncReply` round trips.
 *
 * For one sample with local send/recv timestamps `(t0, t1)` and the server's
 * `server_ms`, assuming symmetric legs:
 *
 *     rtt       = t1 - t0
 *     offset_i  = server_ms + rtt / 2 - t1      // server_now ≈ local_now + offset_i
 *
 * The estimate is the **median** over a sliding window, so a single wild
 * offset from an asymmetric leg does not pull it off. Samples with a
 * too-long or negative RTT are discarded outright.
 */
class TimeOffsetEstimator(
    private val window: Int = 8,
    private val maxRttMs: Long = 10_000,
) {
    private val offsets = ArrayDeque<Long>()
    private val rtts = ArrayDeque<Long>()

    /** Samples currently in the window. */
    val count: Int get() = offsets.size

    /**
     * Record a completed round trip. `sendLocalMs` and `recvLocalMs` are the
     * local send and receive stamps, `serverMs` is `TimeSyncReply.server_ms`.
     * Returns false when the sample was rejected (negative or over-long RTT).
     */
    fun add(sendLocalMs: Long, recvLocalMs: Long, serverMs: Long): Boolean {
        val rtt = recvLocalMs - sendLocalMs
        // A negative RTT means the stamps are out of order; such samples never enter the window.
        if (rtt !in 0..maxRttMs) return false
        // Integer halving truncates: server 1000, t0 0, t1 11 gives rtt 11 and offset 1000 + 5 −
        // 11 = 994.
        offsets.addLast(serverMs + rtt / 2 - recvLocalMs)
        rtts.addLast(rtt)
        // Offsets and RTTs are always pushed and popped together, so both deques keep the same
        // size.
        while (offsets.size > window) {
            offsets.removeFirst()
            rtts.removeFirst()
        }
        return true
    }

    /** The current median offset (`server_ms ≈ local_ms + offset`), null with no samples. */
    val offsetMs: Long? get() = median(offsets)

    /** The median RTT over the window's samples, for the status display. */
    val rttMs: Long? get() = median(rtts)

    fun clear() {
        offsets.clear()
        rtts.clear()
    }

    companion object {
        /** Median; for even sizes the mean of the two middle values. */
        fun median(v: Collection<Long>): Long? {
            if (v.isEmpty()) return null
            val s = v.sorted()
            val n = s.size
            // Two middle values 3 and 6 give (3 + 6) / 2 = 4, since Long division truncates toward
            // zero.
            return if (n % 2 == 1) s[n / 2] else (s[n / 2 - 1] + s[n / 2]) / 2
        }
    }
}
