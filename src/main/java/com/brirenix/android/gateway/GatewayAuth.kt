/*
 * Authenticates external gateway callers and pairs new local devices with the PIN shown on the
 * device screen. A Bearer token is checked either against SHA-256 hashes of paired `lgw_` tokens
 * kept as JSON in the key-value store, or by PeerToken against the gateway secret, which is
 * generated on first use. Failed attempts are counted per IP address, and enough of them lock that
 * address out of both authentication and pairing. Public methods share the instance monitor with
 * the store read-modify-write paths, so updates to the peer list are serialized.
 */
package com.brirenix.android.gateway

import com.brirenix.android.cloud.StatusFields
import com.brirenix.android.controller.JsonValues
import com.brirenix.android.core.Base64Codec
import com.brirenix.android.core.Json
import com.brirenix.android.core.KeyValueStore
import com.brirenix.android.local.LocalPin
import com.brirenix.android.local.PinCheck
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale

/**
 * Авторизация внешнего шлюза: токены облака либо статический `lgw_`,
 * сопряжение по PIN экрана устройства.
 */
class GatewayAuth(
    private val store: KeyValueStore,
    private val pin: LocalPin,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val random: SecureRandom = SecureRandom(),
    private val maxFailures: Int = 10,
    private val failWindowMs: Long = 300_000,
    private val lockMs: Long = 300_000,
    private val maxPeers: Int = 20,
) {
    // Result of pairing: the plaintext token is returned only here, because the store keeps only
    // its hash.
    sealed class PairOutcome {
        data class Ok(val token: String, val peer: LocalPeer) : PairOutcome()
        data class Denied(val status: Int, val code: String, val message: String) : PairOutcome()
    }

    // Per-IP counter: failures since the start of the window, and the time the lockout ends (0
    // means none).
    private class Failures(var count: Int, var since: Long, var lockedUntil: Long)
    private val failures = HashMap<String, Failures>()

    // ---- секрет шлюза ----

    @Synchronized
    fun secret(): ByteArray {
        /**
         * A stored secret is reused only if it decodes to exactly SECRET_BYTES; a missing or
         * wrong-length value is replaced.
         */
        store.getString(K_SECRET)?.let { Base64Codec.decode(it) }
            ?.takeIf { it.size == SECRET_BYTES }?.let { return it }
        val secret = ByteArray(SECRET_BYTES).also(random::nextBytes)
        store.putString(K_SECRET, Base64Codec.encodeUrl(secret))
        return secret
    }

    fun secretText(): String = Base64Codec.encodeUrl(secret())

    // ---- анти-перебор попыток входа по адресу ----

    @Synchronized
    fun lockedFor(ip: String): Long {
        // Returns the remaining lockout in whole seconds, rounded up: 1500 ms left gives
        // (1500+999)/1000 = 2, and 1 ms left gives 1.
        val f = failures[ip] ?: return 0
        val now = clock()
        return if (now < f.lockedUntil) (f.lockedUntil - now + 999) / 1000 else 0
    }

    // Counts one failure for the address; with the defaults, the tenth failure within 300 s sets a
    // 300 s lock and restarts the count.
    @Synchronized
    private fun fail(ip: String) {
        val now = clock()
        val f = failures.getOrPut(ip) { Failures(0, now, 0) }
        // Once the window has passed, counting starts over, so scattered failures never add up to
        // a lock.
        if (now - f.since > failWindowMs) { f.count = 0; f.since = now }
        f.count += 1
        if (f.count >= maxFailures) {
            f.count = 0; f.since = now; f.lockedUntil = now + lockMs
        }
        if (failures.size > 256) { // чистка устаревших записей, чтобы карта не разрасталась
            // Only entries that are unlocked and whose window has expired are dropped, so active
            // lockouts survive the cleanup.
            failures.entries.removeAll { now >= it.value.lockedUntil && now - it.value.since > failWindowMs }
        }
    }

    // A success clears the record only when no lock is active, so a success can't lift a running
    // lockout.
    @Synchronized
    private fun succeeded(ip: String) {
        val f = failures[ip] ?: return
        if (clock() >= f.lockedUntil) failures.remove(ip)
    }

    // ---- разбор Authorization ----

    /** Проверяет заголовок Authorization: локальный токен `lgw_` или токен облака. */
    fun authenticate(
        authorization: String?, ip: String, deviceId: String,
        ourSns: Collection<String>, aliases: Collection<String> = emptyList(),
    ): AuthResult {
        // The lockout check comes before token parsing, so while locked even a valid token is
        // refused with 429.
        lockedFor(ip).takeIf { it > 0 }?.let { retry ->
            return AuthResult.Denied(
                429, "too_many_attempts",
                "Слишком много неудачных попыток, подождите $retry с",
            )
        }
        // The scheme name is matched case-insensitively, and a header holding only the scheme
        // yields no token.
        val token = authorization?.trim()?.let { header ->
            if (header.regionMatches(0, "Bearer ", 0, 7, ignoreCase = true))
                header.substring(7).trim().takeIf { it.isNotEmpty() }
            else null
        }
        if (token == null) {
            fail(ip)
            return AuthResult.Denied(
                401, "unauthorized", "Нужен заголовок Authorization: Bearer <токен>",
            )
        }
        // Tokens with the local prefix go only to the paired-peer lookup; anything else goes to
        // PeerToken verification.
        return if (token.startsWith(LOCAL_PREFIX)) {
            val peer = findLocal(token)
            if (peer == null) {
                fail(ip)
                return AuthResult.Denied(401, "unauthorized", "Токен не найден или отозван")
            }
            touch(peer, ip)
            succeeded(ip)
            // Local principals carry no serial number; their id is built from the peer id.
            AuthResult.Ok(Principal("local:${peer.id}", peer.caller, sn = null))
        } else {
            when (val check = PeerToken.verify(
                token, secret(), deviceId, ourSns, clock() / 1000, aliases,
            )) {
                is TokenCheck.Ok -> {
                    succeeded(ip)
                    AuthResult.Ok(
                        Principal(
                            "cloud:${check.claims.iss}",
                            check.claims.iss.ifEmpty { "cloud" },
                            check.claims.sn,
                        )
                    )
                }
                is TokenCheck.Bad -> {
                    // A failed cloud token counts as a failure; reasons beginning with
                    // «контроллер» become 403, all others become 401.
                    fail(ip)
                    AuthResult.Denied(
                        if (check.reason.startsWith("контроллер")) 403 else 401,
                        "unauthorized", check.reason,
                    )
                }
            }
        }
    }

    fun checkPin(candidate: String?) = pin.check(candidate)

    // ---- сопряжение по PIN ----

    fun pairWithPin(candidate: String?, caller: String?, ip: String): PairOutcome {
        lockedFor(ip).takeIf { it > 0 }?.let { retry ->
            return PairOutcome.Denied(
                429, "too_many_attempts",
                "Слишком много неудачных попыток, подождите $retry с",
            )
        }
        // Only a wrong PIN counts toward this IP's lockout; a missing PIN and PinCheck's own lock
        // return without calling fail.
        when (val check = pin.check(candidate)) {
            PinCheck.Ok -> Unit
            PinCheck.Missing -> return PairOutcome.Denied(
                401, "pin_required", "Введите PIN с экрана устройства",
            )
            is PinCheck.Wrong -> {
                fail(ip)
                return PairOutcome.Denied(
                    401, "wrong_pin", "Неверный PIN (осталось попыток: ${check.attemptsLeft})",
                )
            }
            is PinCheck.Locked -> return PairOutcome.Denied(
                429, "pin_locked",
                "Слишком много неверных PIN, подождите ${check.retryAfterSec} с",
            )
        }
        // Control characters are replaced with spaces and the name is cut to 64 chars; a blank
        // result falls back to the default name.
        val name = (caller?.trim()
            ?.replace(Regex("[\\p{Cntrl}]"), " ")
            ?.take(64)
            ?.takeIf { it.isNotEmpty() })
            ?: "без имени"
        // The token is 24 random bytes in base64url behind the prefix, and the peer id is 4 random
        // bytes, i.e. 8 hex characters.
        val raw = ByteArray(24).also(random::nextBytes)
        val token = LOCAL_PREFIX + Base64Codec.encodeUrl(raw)
        val id = hex(ByteArray(4).also(random::nextBytes))
        val now = clock()
        val peer = LocalPeer(id, name, sha256(token), now, now, ip)
        // The read, append, trim and save run under one monitor so concurrent pairings don't
        // overwrite each other's peers.
        synchronized(this) {
            val list = peers().toMutableList()
            list.add(peer)
            // Beyond maxPeers, the least recently used peer is evicted; with 21 entries, one
            // removal brings the list back to 20.
            while (list.size > maxPeers) list.removeAt(list.indices.minBy { list[it].lastUsed })
            save(list)
        }
        succeeded(ip)
        return PairOutcome.Ok(token, peer)
    }

    // ---- доверенные устройства ----

    @Synchronized
    fun peers(): List<LocalPeer> = try {
        // Unparseable stored JSON yields an empty list, entries without id or hash are skipped,
        // and numbers come back through double.
        JsonValues.list(JsonValues.parse(store.getString(K_PEERS) ?: "[]")).map { JsonValues.map(it) }
            .mapNotNull { item ->
                val id = item["id"]?.toString() ?: return@mapNotNull null
                val hash = item["hash"]?.toString() ?: return@mapNotNull null
                LocalPeer(
                    id, item["caller"]?.toString() ?: "", hash,
                    JsonValues.doubleOrNull(item["created"])?.toLong() ?: 0L,
                    JsonValues.doubleOrNull(item["last_used"])?.toLong() ?: 0L,
                    item["ip"]?.toString() ?: "",
                )
            }
    } catch (e: Exception) {
        emptyList()
    }

    // Returns the number of removed peers; a null id removes every peer.
    @Synchronized
    fun revoke(id: String?): Int {
        val list = peers()
        val kept = if (id == null) emptyList() else list.filter { it.id != id }
        save(kept)
        return list.size - kept.size
    }

    // Same as peers() without the hashes, with timestamps formatted as ISO UTC.
    fun peersPublic(): List<Map<String, Any?>> = peers().map { p ->
        linkedMapOf(
            "id" to p.id, "caller" to p.caller,
            "created" to StatusFields.isoUtc(p.created),
            "last_used" to StatusFields.isoUtc(p.lastUsed),
            "ip" to p.ip,
        )
    }

    @Synchronized
    private fun findLocal(token: String): LocalPeer? {
        val digest = sha256(token)
        // Compares the hex digests with MessageDigest.isEqual instead of plain string equality.
        return peers().firstOrNull { MessageDigest.isEqual(it.hash.toByteArray(), digest.toByteArray()) }
    }

    @Synchronized
    private fun touch(peer: LocalPeer, ip: String) {
        val now = clock()
        // Skips the store write when the same peer was used from the same IP under 60 s ago, e.g.
        // 30 s earlier.
        if (now - peer.lastUsed < 60_000 && peer.ip == ip) return // не долбим диск
        val list = peers().map {
            if (it.id == peer.id) it.copy(lastUsed = now, ip = ip) else it
        }
        save(list)
    }

    // Callers are expected to hold the monitor, as every caller shown here does.
    private fun save(list: List<LocalPeer>) {
        store.putString(K_PEERS, Json.encode(list.map { p ->
            linkedMapOf(
                "id" to p.id, "caller" to p.caller, "hash" to p.hash,
                "created" to p.created, "last_used" to p.lastUsed, "ip" to p.ip,
            )
        }))
    }

    companion object {
        const val LOCAL_PREFIX = "lgw_"
        const val SECRET_BYTES = 32
        const val K_SECRET = "gw_secret"
        const val K_PEERS = "gw_peers"

        /**
         * Hex-encoded SHA-256 of the token's default-charset bytes; this is the form stored as the
         * peer hash.
         */
        fun sha256(s: String): String =
            hex(MessageDigest.getInstance("SHA-256").digest(s.toByteArray()))

        /**
         * The Locale.US argument keeps the hex digits ASCII whatever the device locale.
         */
        private fun hex(b: ByteArray): String = b.joinToString("") { "%02x".format(Locale.US, it.toInt() and 0xFF) }
    }
}
