package com.brirenix.android.cloud

/**
 * Policy for WS close/handshake codes.
 * 4401 means the pairing is lost. 4409 is a connection conflict on the same token.
 * Everything else is a normal reconnect.
 */
object ClosePolicy {
    /**
     * 5 * 60 * 1000 = 300000 ms, a five-minute wait after a 4409 conflict.
     */
    const val CONFLICT_DELAY_MS = 5 * 60 * 1000L

    fun forCloseCode(code: Int): CloseDecision = when (code) {
        // Close codes in the 4xxx range are application codes; only these two are special.
        4401 -> CloseDecision.Unpaired
        4409 -> CloseDecision.Conflict(CONFLICT_DELAY_MS)
        else -> CloseDecision.Reconnect
    }

    /**
     * HTTP code of a failed WS upgrade: only on 401/403 the token is really lost,
     * otherwise normal reconnect.
     */
    fun forHandshakeFailure(httpCode: Int?): CloseDecision =
        if (httpCode == 401 || httpCode == 403) CloseDecision.Unpaired else CloseDecision.Reconnect
}
