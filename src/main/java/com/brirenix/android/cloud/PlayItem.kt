package com.brirenix.android.cloud

import java.io.File

/** One item in the rotation: a local file, or the loop wrapper `{type,url,duration_ms,...}`. */
data class PlayItem(
    val file: File?,             // null for type:text
    val isVideo: Boolean,
    val durationMs: Long?,       // null → player default
    val fit: Fit,
    val name: String,
    val mediaId: Long?,
    val id: String = name,       // stable item id
    val kind: ItemKind = if (isVideo) ItemKind.VIDEO else ItemKind.IMAGE,
    val url: String? = null,     // web/youtube/stream location
    val enabled: Boolean = true,
    val schedule: ItemSchedule? = null,
    val text: TextSpec? = null,  // kind == TEXT
    val clock: ClockSpec? = null, // kind == CLOCK
    val campaignId: Any? = null,
    val creativeId: Any? = null,
    val layout: LayoutPlay? = null,
    /** Runtime-only: a looped item demoted to one pass. */
    val videoSuppressed: Boolean = false,
    val stream: StreamSpec? = null,
    /** Video trim window (ms): start offset, 0 = from the beginning; end, null = to the natural end. */
    val clipStartMs: Long = 0,
    val clipEndMs: Long? = null,
    /** Per-item audio volume %, null = full. */
    val volume: Int? = null,
) {
    /** True when the player should seek/stop to honour a trim window. */
    val hasClip: Boolean get() = clipStartMs > 0 || clipEndMs != null

    /** Per-item audio level for the media player's volume (0f silent .. 1f full). */
    val playerVolume: Float get() = (volume ?: 100).coerceIn(0, 100) / 100f

    /** Can this item play right now? Disabled never; unscheduled always. */
    fun isPlayableAt(now: LocalMoment): Boolean {
        // Disabled wins over any schedule, so a disabled item never plays even inside its window.
        if (!enabled) return false
        // No schedule means always playable.
        return schedule?.matches(now) ?: true
    }
}
