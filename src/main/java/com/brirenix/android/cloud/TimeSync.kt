package com.brirenix.android.cloud

import com.brirenix.android.core.KeyValueStore
import java.util.LinkedHashMap
import kotlin.math.abs

/**
 * The shared time-sync service: consumers of "what time is it on the
 * server" read one offset through this class.
 *
 *  * [request]/[onReply] — the sync round trips (median-of-window estimator)
 *  * [onSample] — notified after every accepted reply
 *  * the PERSISTED wall-clock offset — used until the first reply lands
 */
class TimeSync(
    private val store: KeyValueStore? = null,
    private val elapsed: () -> Long,
    private val wall: () -> Long = System::currentTimeMillis,
) {
    private val estimator = TimeOffsetEstimator()

    /** In-flight round trips: t0 (wall-clock stamp) → the local send stamp. */
    private val pending = LinkedHashMap<Long, Long>()

    /** Last persisted wall-clock offset (`server_wall − device_wall`). */
    private var persistedWallOffset: Long? = store?.getString(KEY)?.toLongOrNull()

    /**
     * Fired after every accepted reply. Exceptions from the consumer are
     * caught inside [onReply].
     */
    @Volatile var onSample: (() -> Unit)? = null

    /** Build the next `TimeSync` request. `t0` is this device's wall clock. */
    @Synchronized
    fun request(): DeviceMessage.TimeSync {
        var t0 = wall()
        // Bumping t0 keeps keys distinct when two requests share a millisecond; the reply echoes
        // this bumped value.
        while (t0 in pending) t0++ // keep t0 unique among pending requests
        pending[t0] = elapsed()
        // Caps in-flight requests at 16 by dropping the oldest insertion, so replies to those
        // return false.
        while (pending.size > 16) pending.remove(pending.keys.first())
        return DeviceMessage.TimeSync(t0)
    }

    /** Feed a `TimeSyncReply`. Returns false for an unknown `t0` or a rejected sample. */
    fun onReply(t0: Long, serverMs: Long): Boolean {
        synchronized(this) {
            // An unknown or already consumed t0 is ignored, so a duplicate reply is counted only
            // once.
            val sendLocal = pending.remove(t0) ?: return false
            if (!estimator.add(sendLocal, elapsed(), serverMs)) return false
            // Persist the wall-clock offset, only when it moved by more
            // than PERSIST_STEP_MS.
            val wallOff = serverNowLocked() - wall()
            // The `!= false` test also writes when nothing is stored yet, since a null comparison
            // counts as moved.
            if (persistedWallOffset?.let { abs(it - wallOff) > PERSIST_STEP_MS } != false) {
                persistedWallOffset = wallOff
                // A failing store write is swallowed; the in-memory offset has already been
                // updated.
                runCatching { store?.putString(KEY, wallOff.toString()) }
            }
        }
        // Outside the lock; a throwing consumer must not fail the reply path.
        runCatching { onSample?.invoke() }
        return true
    }

    /** Our best estimate of the current server wall-clock time. */
    @Synchronized
    fun serverNowMs(): Long = serverNowLocked()

    private fun serverNowLocked(): Long {
        val off = estimator.offsetMs
        return when {
            // Live estimates sit on the elapsed clock, which wall-clock jumps do not affect; the
            // persisted offset is relative to wall time instead.
            off != null -> elapsed() + off
            // The persisted offset is used only until the first accepted reply, then never again
            // in this session.
            persistedWallOffset != null -> wall() + persistedWallOffset!!
            else -> wall()
        }
    }

    /** Current offset (`server ≈ wall + offset`) for the status display. */
    @Synchronized
    fun offsetMs(): Long? =
        if (estimator.count <= 0 && persistedWallOffset == null) null
        else serverNowLocked() - wall()

    /** Current RTT estimate for the debug display. */
    @Synchronized
    fun rttMs(): Long? = estimator.rttMs

    val samples: Int @Synchronized get() = estimator.count

    companion object {
        const val KEY = "sync.wall_offset_ms"
        /** Only rewrite the stored offset when it moves by more than this. */
        const val PERSIST_STEP_MS = 5L
    }
}
