package com.brirenix.android.cloud

/** Result of the WS close code of the server: what to do with the connection. */
sealed class CloseDecision {
    /** Normal reconnect. */
    object Reconnect : CloseDecision()
    /** Pairing lost. */
    object Unpaired : CloseDecision()
    /** Connection conflict: wait [delayMs] before reconnecting. */
    data class Conflict(val delayMs: Long) : CloseDecision()
}
