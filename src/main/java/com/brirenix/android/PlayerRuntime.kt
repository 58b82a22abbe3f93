package com.brirenix.android

import android.os.SystemClock

import com.brirenix.android.cloud.MessageSpec
import com.brirenix.android.cloud.TickerConfig

/**
 * Runtime player state: the operator message and its expiry, the power-off
 * flag and the ticker override.
 */
class PlayerRuntime {
    /** Currently displayed operator message, or null. */
    @Volatile var message: MessageSpec? = null
    /** elapsedRealtime() after which [message] auto-clears; 0 = no expiry. */
    @Volatile var messageUntilElapsed: Long = 0L
    /** Whether the panel is powered off. */
    @Volatile var powerOff: Boolean = false
    /** Operator ticker override, or null when none. */
    @Volatile var tickerOverride: TickerConfig? = null

    /**
     * The active operator message, auto-clearing once [messageUntilElapsed]
     * passes. Synchronized with [PlayerControl.showMessage], so a message set meanwhile is not
     * cleared.
     */
    @Synchronized
    fun activeMessage(nowElapsed: Long = SystemClock.elapsedRealtime()): MessageSpec? {
        val m = message ?: return null
        // With no expiry the message stays until replaced; at or after the deadline it is cleared
        // once and null returned.
        if (messageUntilElapsed != 0L && nowElapsed >= messageUntilElapsed) {
            // Clearing here means readers that come later skip the time check.
            message = null
            return null
        }
        return m
    }
}
