package com.brirenix.android.gateway

/** Исход проверки токена. */
sealed class TokenCheck {
    /** Токен принят; содержит его утверждения. */
    data class Ok(val claims: PeerClaims) : TokenCheck()

    /** Токен отклонён с указанной причиной. */
    data class Bad(val reason: String) : TokenCheck()
}
