package com.brirenix.android

import com.brirenix.android.core.PlaybackState

/**
 * Holds the LED player's current [PlaybackState].
 */
object PlaybackMonitor {
    /**
     * Written and read from different threads, so each read sees the latest state.
     */
    @Volatile
    var state: PlaybackState = PlaybackState.IDLE
}
