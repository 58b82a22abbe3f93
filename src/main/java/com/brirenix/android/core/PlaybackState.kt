/*
 * Describes what playback shows: mode, media count, current item, source, start time and pause
 * flag.
 */
package com.brirenix.android.core

data class PlaybackState(
    val mode: String,
    val mediaCount: Int,
    val current: String?,
    val mediaId: Long? = null,
    val startedAtMs: Long = 0L,
    val source: String = "none",
    val itemId: String? = null,
    /** Whether the displayed item is held. */
    val paused: Boolean = false,
) {
    companion object {
        /**
         * Baseline state: "status" mode with no media, no current item and source "none".
         */
        val IDLE = PlaybackState("status", 0, null, null, 0L, "none", null, false)
    }
}
