package com.brirenix.android.cloud

/**
 * Immutable snapshot of the cloud connection state.
 */
data class CloudStatus(
    val state: CloudState,
    /** Short human-readable cause of the current state. */
    val detail: String = "",
    /** Epoch millis when the next connect attempt will happen. */
    val retryAtMs: Long = 0L,
    /** Epoch millis of the last successful connection; 0 if never. */
    val connectedSinceMs: Long = 0L,
)
