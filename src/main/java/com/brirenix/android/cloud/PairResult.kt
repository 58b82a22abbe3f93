/*
 * Result of a pairing request: Ok holds the token plus optional fields, and Failed holds the HTTP
 * code, error and message.
 */
package com.brirenix.android.cloud

sealed class PairResult {
    data class Ok(
        val token: String,
        val deviceId: String?,
        val name: String?,
        val wsUrl: String?,
        val manifestUrl: String?,
    ) : PairResult()

    data class Failed(val httpCode: Int, val error: String, val message: String) : PairResult()
}
