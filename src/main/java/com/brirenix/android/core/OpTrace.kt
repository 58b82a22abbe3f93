package com.brirenix.android.core

import com.brirenix.android.cloud.StatusFields

/**
 * Volatile card-op progress kept as a single record: each step stamps
 * where the current op is and logs one line. Reset per op, never
 * persisted.
 */
object OpTrace {
    const val UPLOAD = "BrireNix.upload"
    const val CARDS = "BrireNix.cards"

    @Volatile
    var clock: () -> Long = { System.currentTimeMillis() }

    /** Receives every log line; a no-op by default. */
    @Volatile
    var sink: (String, String) -> Unit = { _, _ ->
    }

    private val state = mutableMapOf<String, Any?>()

    /** Resets the record and opens op [op]. */
    fun begin(
        op: String,
        detail: String? = null,
    ) {
        // Clearing and refilling under one lock means a snapshot never mixes fields from two ops.
        synchronized(state) {
            state.clear()
            state["op"] = op
            state["running"] = true
            state["started"] = StatusFields.isoUtc(clock())
            state["detail"] = detail
        }
        // Logged outside the lock, after the record is set, so a slow sink cannot block readers.
        put(CARDS, "start $op${detail?.let { " $it" } ?: ""}", "step" to "start")
    }

    /** One log line without touching the card-op record. */
    fun log(
        tag: String,
        message: String,
    ) {
        runCatching { sink(tag, message) }
    }

    /** Logs [message] (on [tag]) and records [fields]. */
    fun put(
        tag: String,
        message: String,
        vararg fields: Pair<String, Any?>,
    ) {
        // A throwing sink is swallowed so logging can never abort a card op.
        runCatching { sink(tag, message) }
        synchronized(state) {
            for ((key, value) in fields) state[key] = value
            state["last"] = message
            state["updated"] = StatusFields.isoUtc(clock())
        }
    }

    fun end(
        ok: Boolean,
        message: String,
    ) {
        // Marks the record finished but keeps it, so the final outcome stays readable until the
        // next begin or reset.
        put(CARDS, "end ok=$ok $message", "step" to "done", "ok" to ok, "result" to message, "running" to false, "finished" to StatusFields.isoUtc(clock()))
    }

    /**
     * Returns a copy, so callers can read it without holding the lock; null when no op has
     * started.
     */
    fun snapshot(): Map<String, Any?>? = synchronized(state) { if (state.isEmpty()) null else LinkedHashMap(state) }

    fun reset() {
        synchronized(state) { state.clear() }
    }
}
