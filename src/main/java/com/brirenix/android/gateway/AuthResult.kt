/*
 * Outcome of authenticating a gateway request. Ok carries the principal, and Denied carries a
 * status, code and message.
 */
package com.brirenix.android.gateway

/** Результат аутентификации запроса к шлюзу. */
sealed class AuthResult {

    data class Ok(val principal: Principal) : AuthResult()

    data class Denied(
        val status: Int,
        val code: String,
        val message: String
    ) : AuthResult()
}
