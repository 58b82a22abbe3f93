/*
 * Turns begin, pause, resume and finish calls into one play record per item. Elapsed time is
 * measured on the caller's clock, minus paused spans. begin resets all pause state, and a begin
 * while a play is active replaces it without emitting. finish closes any open pause, clears the
 * item and sends the record to the sink, while cancel drops it silently. pause, resume and finish
 * do nothing when no play is active.
 */
package com.brirenix.android.cloud

/**
 * Accumulates play windows (paused time is subtracted) and emits one
 * `{item_id, campaign_id, creative_id, started (UTC ISO), duration_ms, completed}` per played
 * item into [sink].
 */
class PlayTracker(private val sink: (Map<String, Any?>) -> Unit) {
    private var itemId: String? = null
    private var campaignId: Any? = null
    private var creativeId: Any? = null
    private var startedWallMs = 0L
    private var startedAt = 0L
    /**
     * -1 means not paused, so a repeated pause keeps the first pause time.
     */
    private var pausedAt = -1L
    private var pausedTotal = 0L
    /** The zone this play belongs to, or null. */
    private var zoneId: String? = null

    val active: Boolean get() = itemId != null

    fun begin(itemId: String, campaignId: Any?, creativeId: Any?, wallMs: Long, nowMs: Long, zoneId: String? = null) {
        this.itemId = itemId
        this.zoneId = zoneId
        this.campaignId = campaignId
        this.creativeId = creativeId
        startedWallMs = wallMs
        startedAt = nowMs
        pausedAt = -1L
        pausedTotal = 0L
    }

    fun pause(nowMs: Long) {
        if (active && pausedAt < 0) pausedAt = nowMs
    }

    fun resume(nowMs: Long) {
        if (active && pausedAt >= 0) {
            // Clamped so a resume timestamp earlier than the pause never lowers the total.
            pausedTotal += (nowMs - pausedAt).coerceAtLeast(0)
            pausedAt = -1L
        }
    }

    /** Ends the current play window and records it. */
    fun finish(nowMs: Long, completed: Boolean) {
        val id = itemId ?: return
        // Closes an open pause first. For example, start 1000, paused from 3000, finish 9000 gives
        // duration 2000.
        resume(nowMs)
        // Cleared before the sink runs, so a second finish returns early.
        itemId = null
        sink(entry(id, campaignId, creativeId, startedWallMs,
            (nowMs - startedAt - pausedTotal).coerceAtLeast(0), completed, zoneId))
    }

    fun cancel() {
        itemId = null
    }

    companion object {
        /**
         * Key order is kept by the linked map, and zone_id is added only when zoneId is non-null.
         */
        fun entry(
            itemId: String,
            campaignId: Any?,
            creativeId: Any?,
            startedWallMs: Long,
            durationMs: Long,
            completed: Boolean,
            zoneId: String? = null,
        ): LinkedHashMap<String, Any?> =
            linkedMapOf(
                "item_id" to itemId,
                "campaign_id" to campaignId,
                "creative_id" to creativeId,
                "started" to StatusFields.isoUtc(startedWallMs),
                "duration_ms" to durationMs,
                "completed" to completed,
            ).also { if (zoneId != null) it["zone_id"] = zoneId }
    }
}
