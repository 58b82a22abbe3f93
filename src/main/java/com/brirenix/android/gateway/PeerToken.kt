/*
 * Issues and checks short-lived HMAC-SHA256 tokens. sign serializes the claims as JSON in a fixed
 * key order, encodes them, and appends a signature computed over that encoded text. verify
 * reverses the steps: it splits at the last dot, checks the signature over the still-encoded
 * payload, then decodes it and checks audience, controller and expiry. Rejections come back as
 * TokenCheck.Bad with a message, and only key or algorithm exceptions from Mac escape.
 */
package com.brirenix.android.gateway

import com.brirenix.android.controller.JsonValues
import com.brirenix.android.core.Base64Codec
import com.brirenix.android.core.Json
import java.security.InvalidKeyException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Peer-токены: краткоживущий токен с HMAC-подписью, привязанный к устройству (aud) и контроллеру (sn).
 */
object PeerToken {
    /**
     * Allowed clock drift. It is added only to the upper bound on exp, so an exp at or before now
     * is rejected with no slack.
     */
    const val SKEW_SEC = 60L
    /** Верхняя граница срока токена (exp ≤ now + MAX_LIFETIME_SEC + SKEW_SEC). */
    const val MAX_LIFETIME_SEC = 60L * 60L

    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun hmac(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(data)

    /** claims → `<b64url-json>.<b64url-hmac>` (HMAC по b64url-строке). */
    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun sign(secret: ByteArray, claims: PeerClaims): String {
        val payload = Base64Codec.encodeUrl(
            Json.encode(linkedMapOf<String, Any>("iss" to claims.iss, "aud" to claims.aud, "sn" to claims.sn, "exp" to claims.exp)).toByteArray(),
        )
        // The signature covers the ASCII bytes of the encoded payload, not the raw JSON, so verify
        // can check it before decoding anything.
        val sigInput = payload.toByteArray(Charsets.US_ASCII)
        return "$payload.${Base64Codec.encodeUrl(hmac(secret, sigInput))}"
    }

    /**
     * Проверить токен: подпись секретом, aud — наш [deviceId] или один из [aliases],
     * sn — один из [ourSns], exp — в будущем, но не дальше допустимого срока.
     */
    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun verify(token: String, secret: ByteArray, deviceId: String,
               ourSns: Collection<String>, nowSec: Long,
               aliases: Collection<String> = emptyList()): TokenCheck {
        val dot = token.lastIndexOf('.')
        // Rejects a token with no dot, an empty payload (dot at index 0) or an empty signature
        // (dot as the last character).
        if (dot <= 0 || dot == token.length - 1) return TokenCheck.Bad("неверный формат токена")
        val payload = token.substring(0, dot)
        val sig = Base64Codec.decode(token.substring(dot + 1))
            ?: return TokenCheck.Bad("неверная подпись")
        // Принимаем подпись как сырым секретом, так и его b64url-строкой.
        val b64u = Base64Codec.encodeUrl(secret)
        val keys = listOf(secret, b64u.toByteArray(Charsets.UTF_8))
        // The token passes if the HMAC under either key matches, and MessageDigest.isEqual
        // compares the full byte arrays.
        if (keys.none { MessageDigest.isEqual(hmac(it, payload.toByteArray(Charsets.US_ASCII)), sig) })
            return TokenCheck.Bad("неверная подпись")
        val plain = Base64Codec.decode(payload) ?: return TokenCheck.Bad("неверный формат токена")
        val data = try { JsonValues.map(JsonValues.parse(String(plain, Charsets.UTF_8))) } catch (_: Exception) {
            return TokenCheck.Bad("неверный формат токена")
        }
        // A fractional exp is truncated by toLong, so 1000.9 becomes 1000.
        val exp = JsonValues.doubleOrNull(data["exp"])?.toLong() ?: return TokenCheck.Bad("нет exp")
        val claims = PeerClaims(
            iss = data["iss"]?.toString().orEmpty(), aud = data["aud"]?.toString().orEmpty(),
            sn = data["sn"]?.toString().orEmpty(), exp = exp,
        )
        if (claims.aud != deviceId && claims.aud !in aliases)
            return TokenCheck.Bad("токен выдан для другого устройства (aud)")
        // An empty sn is rejected even when ourSns contains an empty string.
        if (claims.sn.isEmpty() || claims.sn !in ourSns)
            return TokenCheck.Bad("контроллер ${claims.sn} не подключён к этому устройству")
        if (exp <= nowSec) return TokenCheck.Bad("срок токена истёк")
        // Example: with nowSec 1000 the accepted exp range is 1001 through 4660, which is 1000 +
        // 3600 + 60.
        if (exp > nowSec + MAX_LIFETIME_SEC + SKEW_SEC) return TokenCheck.Bad("слишком долгий срок токена (больше 1 ч)")
        return TokenCheck.Ok(claims)
    }
}
