package com.brirenix.android.controller

/**
 * Single transport contract for talking to a Taurus LED controller. Failures
 * are raised as [TaurusException] subclasses ([TaurusStatusException] for
 * device-reported status codes).
 */
interface TaurusRequester {
    /**
     * Sends one command and returns the reply; a null timeoutMs defers to the implementation's own
     * timeout, and failures surface as TaurusException.
     */
    fun request(what: Int, type: Int, action: Int, body: Any? = null, timeoutMs: Long? = null): Any?

    /**
     * Like [request], but for a command whose reply is polled for, described by
     * [poll], once per [pollIntervalMs]; [onPoll] is handed each poll's data.
     * A transport without polling support keeps this default, which throws.
     */
    fun requestPolling(
        what: Int, type: Int, action: Int, body: Any?, timeoutMs: Long,
        poll: PollSpec,
        pollIntervalMs: Long = 1_000L,
        onPoll: (Any?) -> Unit = {},
    ): Any? = throw TaurusException("unsupported")
}
