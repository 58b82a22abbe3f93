/*
 * Runs a TCP session, with TLS by default, to a controller that exchanges framed binary packets
 * with JSON bodies. connect() opens the socket and streams. request() and requestPolling() then
 * encode a body with Taurus.encode, write it under a lock and read frames through recvPacket until
 * the reply with the matching sequence arrives. login and the brightness, screen-config and
 * topology commands are thin wrappers over request(). All calls share one sequence counter, one
 * receive buffer and one pair of streams; any error that leaves the stream unusable calls close(),
 * which resets them. The companion builds bodies, derives screen size and discovers controllers
 * over UDP.
 */
package com.brirenix.android.controller

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.UUID
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

/**
 * Клиент команд контроллера по протоколу Taurus поверх TCP (по умолчанию с TLS).
 * Открывает соединение, выполняет вход и шлёт команды: яркость, конфиг экрана,
 * топология. Низкоуровневый запрос/ответ доступен через [TaurusRequester].
 */
class TaurusClient(
    val host: String,
    val port: Int = 16606,
    /** Использовать TLS поверх TCP. */
    private val privacy: Boolean = true,
    private val timeoutMs: Int = 6_000,
    /** Таймаут установки TCP‑соединения, мс. */
    private val connectTimeoutMs: Int = 3_000,
    /** Фабрика TLS‑сокетов; по умолчанию [trustAllFactory]. */
    private val tlsFactory: () -> SSLSocketFactory = ::trustAllFactory,
) : TaurusRequester {

    /** Вернул ли контроллер `logined=true` на [login]. */
    @Volatile
    var authenticated: Boolean = false
        /**
         * Set true only by login and reset by close(); nothing else changes it.
         */
        private set

    /** SHA‑256 (hex) первого сертификата контроллера после TLS‑рукопожатия;
     *  null, если получить его не удалось. */
    var certSha256: String? = null
        /**
         * Written once per TLS connect; a plain-TCP connect leaves the previous value in place.
         */
        private set

    /**
     * A non-null socket is what connected, request and requestPolling test for an open session;
     * close() nulls it first.
     */
    private var socket: Socket? = null
    private var input: InputStream? = null
    private var output: OutputStream? = null
    private var seq = 0L              // UInt32, по модулю 2^32
    private val lock = Any()          // одна команда в полёте на соединение

    private var buf = ByteArray(0)    // принятые, но ещё не разобранные байты

    /** Открыто ли соединение. */
    val connected: Boolean get() = socket != null

    /** Установить TCP (+TLS). Идемпотентность не гарантируется — вызывайте один раз. */
    fun connect(): TaurusClient {
        // Drops bytes left over from a previous connection so the first frame is parsed from a
        // clean start.
        buf = ByteArray(0)
        val raw = Socket()
        try {
            raw.connect(InetSocketAddress(host, port), connectTimeoutMs)
            raw.soTimeout = timeoutMs
            val sock: Socket = if (privacy) {
                // The last argument, autoClose=true, makes closing the TLS socket also close the
                // raw TCP socket beneath it.
                val tcp = tlsFactory().createSocket(raw, host, port, true) as SSLSocket
                // Отключаем протоколы с префиксом «SSL…», оставляя TLS.
                runCatching {
                    // If setting the protocol list throws, runCatching keeps the socket's default
                    // protocols and the connect continues.
                    tcp.enabledProtocols =
                        tcp.supportedProtocols.filter { !it.startsWith("SSL") }.toTypedArray()
                }
                tcp.soTimeout = timeoutMs
                tcp.startHandshake()          // явно — ошибки рукопожатия ловим здесь
                // Сохраняем отпечаток сертификата контроллера.
                certSha256 = runCatching {
                    // The DER bytes of the first peer certificate are hashed; 32 digest bytes
                    // become 64 lowercase hex characters. Any failure leaves the value null.
                    tcp.session.peerCertificates.firstOrNull()?.encoded?.let { der ->
                        MessageDigest.getInstance("SHA-256").digest(der)
                            .joinToString("") { "%02x".format(it) }
                    }
                }.getOrNull()
                tcp
            } else raw
            socket = sock
            input = sock.getInputStream()
            output = sock.getOutputStream()
            return this
        } catch (e: IOException) {
            // Only the raw socket is closed here, because socket/input/output are assigned after
            // every step that can throw, so they stay null on failure.
            runCatching { raw.close() }
            throw e
        }
    }

    fun close() {
        buf = ByteArray(0)
        // Returns early when already closed, so close() can be called repeatedly, including from
        // recvPacket and the request error paths.
        val s = socket ?: return
        socket = null
        input = null; output = null
        authenticated = false
        runCatching { s.close() }
    }

    /** Прочитать из потока следующий полный пакет (24‑байтовый заголовок + тело).
     *  [deadline] — epoch‑ms. */
    private fun recvPacket(deadline: Long): Taurus.Packet {
        while (true) {
            // A frame is 24 header bytes, a u32 magic at offset 0 and a u32 body length at offset
            // 16. With length 10 the frame is 34 bytes; if 50 bytes are buffered, 34 are decoded
            // and 16 stay for the next call.
            if (buf.size >= Taurus.HEADER) {
                val magic = Taurus.u32(buf, 0)
                val size = Taurus.u32(buf, 16)
                // A wrong magic means the read position no longer lines up with a frame boundary,
                // so the connection is closed rather than resynchronised.
                if (magic != Taurus.MAGIC) {
                    close()
                    throw TaurusException("поток рассинхронизирован (неверная сигнатура)")
                }
                // Lengths above 16,777,216 are rejected before toInt() and allocation, so a
                // corrupt length field cannot trigger a huge buffer.
                if (size > 16_777_216L) {
                    close()
                    throw TaurusException("поток рассинхронизирован (длина $size)")
                }
                val total = size.toInt() + Taurus.HEADER
                if (buf.size >= total) {
                    val pkt = buf.copyOfRange(0, total)
                    buf = buf.copyOfRange(total, buf.size)
                    try {
                        return Taurus.decode(pkt)
                    } catch (e: TaurusException) {
                        close()
                        throw e
                    }
                }
            }
            // A timeout here leaves the socket open, so callers such as awaitPolling can keep
            // waiting on the same stream.
            val remaining = deadline - System.currentTimeMillis()
            if (remaining <= 0) throw TaurusException("нет ответа от контроллера (таймаут)")
            val s = socket ?: throw TaurusException("нет соединения")
            // Each read waits only until the shared deadline; coerceIn keeps the value between 1
            // and Int.MAX_VALUE, as 0 would mean an unlimited wait.
            s.soTimeout = remaining.coerceIn(1, Int.MAX_VALUE.toLong()).toInt()
            val chunk = ByteArray(65536)
            val n = try {
                input!!.read(chunk)
            } catch (e: SocketTimeoutException) {
                throw TaurusException("нет ответа от контроллера (таймаут)")
            }
            if (n < 0) {
                close()
                throw TaurusException("контроллер закрыл соединение")
            }
            // Only the n bytes actually read are appended; the loop then tries again to cut a full
            // frame.
            buf += chunk.copyOf(n)
        }
    }

    override fun request(
        what: Int,
        type: Int,
        action: Int,
        body: Any?,
        timeoutMs: Long?,
    ): Any? {
        // This check happens outside the lock; a concurrent close() is caught later as a
        // NullPointerException from output!!.
        if (socket == null) throw TaurusException("нет соединения")
        val bytes = Taurus.bodyBytes(body)
        val pkt = synchronized(lock) {
            // The counter wraps at 2^32: 0xffffffff + 1 becomes 0.
            seq = (seq + 1) and 0xffffffffL
            val sent = seq
            try {
                output!!.write(Taurus.encode(sent, what, type, action, bytes))
                output!!.flush()
                // Ждём только ответ (тип 21072) с нашим seq; прочие пакеты пропускаем.
                val deadline = System.currentTimeMillis() + (timeoutMs ?: this.timeoutMs.toLong())
                var p = recvPacket(deadline)
                // Frames of other types, or replies to older sequence numbers such as late answers
                // to a timed-out request, are read and discarded until the deadline.
                while (p.packetType != 21072 || p.sequence != sent) {
                    p = recvPacket(deadline)
                }
                p
            } catch (e: IOException) {
                close()
                throw TaurusException("обрыв связи: ${e.message ?: e.javaClass.simpleName}", e)
            } catch (e: NullPointerException) {
                close()
                throw TaurusException("нет соединения")
            }
        }
        val text = pkt.bodyText
        // A non-zero status is raised with the body text before any JSON parsing.
        if (pkt.status != 0) throw TaurusStatusException(pkt.status, text)
        return try {
            JsonValues.parse(text)
        } catch (e: Exception) {
            throw TaurusException(
                "контроллер вернул не JSON: ${text.take(80)}")
        }
    }

    override fun requestPolling(
        what: Int, type: Int, action: Int,
        body: Any?,
        timeoutMs: Long,
        poll: PollSpec,
        pollIntervalMs: Long,
        onPoll: (Any?) -> Unit,
    ): Any? {
        if (socket == null) throw TaurusException("нет соединения")
        val bytes = Taurus.bodyBytes(body)
        // The poll body is encoded once, outside the lock, and reused for every poll sent while
        // waiting.
        val pollBodyBytes = Taurus.bodyBytes(poll.body)
        val response = synchronized(lock) {
            seq = (seq + 1) and 0xffffffffL
            val sent = seq
            awaitPolling(sent, what, type, action, bytes, timeoutMs,
                poll, pollBodyBytes, pollIntervalMs, onPoll)
        }
        val text = response.bodyText
        if (response.status != 0) throw TaurusStatusException(response.status, text)
        return try {
            JsonValues.parse(text)
        } catch (e: Exception) {
            throw TaurusException("контроллер вернул не JSON: ${text.take(80)}")
        }
    }

    /** Отправить запрос и ждать ответ на него, периодически посылая poll‑запрос;
     *  успешные ответы на poll передаются в [onPoll]. */
    private fun awaitPolling(
        sent: Long,
        what: Int, type: Int, action: Int,
        bytes: ByteArray,
        busyTimeoutMs: Long,
        poll: PollSpec,
        pollBodyBytes: ByteArray,
        pollIntervalMs: Long,
        onPoll: (Any?) -> Unit,
    ): Taurus.Packet {
        // Waits for the reply to the main request while sending a poll request no more than once
        // per pollIntervalMs. Polls take sequence numbers from the same counter, so they never
        // collide with the main request. busyTimeoutMs bounds the whole wait; each poll may wait
        // up to the session timeoutMs for its own reply.
        try {
            output!!.write(Taurus.encode(sent, what, type, action, bytes))
            output!!.flush()

            val deadline = System.currentTimeMillis() + busyTimeoutMs
            // The first poll goes out one interval after the request, not immediately.
            var nextPollTime = System.currentTimeMillis() + pollIntervalMs
            var pollSentAt = 0L

            while (true) {
                // не больше одного poll‑запроса в полёте
                var nextPollSeq: Long? = null
                // Each pass of this inner loop handles at most one poll; breaking out resets
                // nextPollSeq to null, allowing the next poll to be sent.
                while (true) {
                    val now = System.currentTimeMillis()
                    if (now > deadline) throw TaurusException(
                        "нет ответа от контроллера (таймаут)")

                    if (nextPollSeq == null && now >= nextPollTime) {
                        seq = (seq + 1) and 0xffffffffL
                        nextPollSeq = seq
                        output!!.write(Taurus.encode(seq, poll.what, poll.type, poll.action,
                            pollBodyBytes))
                        output!!.flush()
                        pollSentAt = now
                    }

                    // ответа на poll нет дольше таймаута сессии — планируем следующий
                    if (nextPollSeq != null && now - pollSentAt > this.timeoutMs) {
                        nextPollTime = now + pollIntervalMs
                        break
                    }

                    // recvPacket wakes up at the earliest of the overall deadline, the time for
                    // the next poll, or the current poll's timeout. The 20 ms floor stops a past
                    // deadline from making it throw at once. Example: deadline in 5 s and next
                    // poll due in 300 ms gives a 300 ms wait.
                    val nextDeadline = minOf(deadline,
                        if (nextPollSeq == null) nextPollTime else pollSentAt + this.timeoutMs)
                    val p = try {
                        recvPacket(maxOf(nextDeadline, System.currentTimeMillis() + 20))
                    } catch (e: TaurusException) {
                        // recvPacket leaves the socket open only on a timeout, so a non-null
                        // socket means keep looping; a closed one means the stream is unusable and
                        // the error is rethrown.
                        if (socket == null) throw e
                        continue
                    }
                    if (p.packetType != 21072) continue

                    if (p.sequence == sent) return p

                    // A poll reply reschedules the next poll from its arrival time. Exceptions
                    // from parsing or from onPoll are swallowed so they cannot abort the main
                    // request.
                    if (nextPollSeq != null && p.sequence == nextPollSeq) {
                        nextPollTime = System.currentTimeMillis() + pollIntervalMs
                        if (p.status == 0) {
                            runCatching { onPoll(JsonValues.parse(p.bodyText)) }
                        }
                        break
                    }
                }
            }
        } catch (e: IOException) {
            close()
            throw TaurusException("обрыв связи: ${e.message ?: e.javaClass.simpleName}", e)
        } catch (e: NullPointerException) {
            close()
            throw TaurusException("нет соединения")
        }
    }

    // ── сессия ────────────────────────────────────────────────────────────

    /** Войти на контроллер; из возвращаемого ответа убираются `token` и `password`. */
    fun login(
        sn: String,
        password: String = "YOUR_PASSWORD",
        username: String = "admin",
        clientName: String = "BrireNix",
        force: Boolean = false,          // loginType=1
        clientId: String = UUID.randomUUID().toString(),
    ): Map<String, Any?> {
        // Login uses what/type/action 0,0,0 and fails with TaurusStatusException on non-zero
        // status, leaving authenticated unchanged.
        val body = loginBody(sn, password, username, clientName, force, clientId)
        val resp = JsonValues.map(request(0, 0, 0, body))
        // Only a JSON boolean true counts; a string "true" or 1 leaves the session
        // unauthenticated.
        authenticated = resp["logined"] == true
        // The caller gets a copy; the parsed response map itself is not altered.
        return resp.toMutableMap().apply {
            remove("token")
            remove("password")
        }
    }

    // ── команды ───────────────────────────────────────────────────────────

    /** Текущая яркость экрана. */
    fun getBrightness(): Map<String, Any?> =
        JsonValues.map(request(24, 1, 5, null))

    /** Установить яркость экрана [percent] 0..100; [persist] передаётся как `solidity`. */
    fun setBrightness(percent: Int, persist: Boolean = false) {
        // Values out of range throw IllegalArgumentException before anything is sent.
        require(percent in 0..100) { "яркость 0..100" }
        request(24, 1, 4, setBrightnessBody(percent, persist))
    }

    /** Конфиг LED‑экрана. */
    fun getLedScreenConfig(): Map<String, Any?> =
        JsonValues.map(request(27, 1, 5, null))

    /** Сырая топология контроллера. */
    fun getTopologyRaw(): Map<String, Any?> =
        JsonValues.map(request(33, 7, 5, null))

    companion object {
        /** Тело запроса входа; порядок ключей фиксирован. */
        fun loginBody(
            sn: String,
            password: String,
            username: String,
            clientName: String,
            force: Boolean,
            clientId: String,
        ): LinkedHashMap<String, Any> = linkedMapOf(
            "sn" to sn,
            "username" to username,
            "password" to password,
            "loginType" to (if (force) 1 else 0),
            "source" to linkedMapOf(
                "type" to 1, "platform" to 2, "platformVersion" to "3.6.0"),
            "clientId" to clientId,
            "clientName" to clientName,
        )

        /** Тело установки яркости: `(ratio, solidity, orderId=-1)`. */
        fun setBrightnessBody(percent: Int, persist: Boolean): LinkedHashMap<String, Any> =
            linkedMapOf(
                "ratio" to percent,
                "solidity" to persist,
                "orderId" to -1,
            )

        /** (ШИРИНА, ВЫСОТА) LED‑экрана из конфига: габариты прямоугольника, охватывающего
        все `scanInfos` первого элемента `screenAttributes`. null, если их нет. */
        fun ledScreenSize(config: Map<String, Any?>): Pair<Int, Int>? {
            // The bounding box spans from the smallest x to the largest x+width, and likewise for
            // y. Example: scans at x=0,width=128 and x=128,width=64 give 192−0 = 192.
            val attrs = JsonValues.list(config["screenAttributes"])
            if (attrs.isEmpty()) return null
            val attr = JsonValues.map(attrs[0])
            val scans = JsonValues.list(attr["scanInfos"]).map { JsonValues.map(it) }
            if (scans.isEmpty()) return null
            val first = scans.first()
            val width = scans.drop(1).fold(
                JsonValues.int(first["x"]) + JsonValues.int(first["width"])
            ) { acc, s -> maxOf(acc, JsonValues.int(s["x"]) + JsonValues.int(s["width"])) } -
                scans.drop(1).fold(
                    JsonValues.int(first["x"])
                ) { acc, s -> minOf(acc, JsonValues.int(s["x"])) }
            val height = scans.drop(1).fold(
                JsonValues.int(first["y"]) + JsonValues.int(first["height"])
            ) { acc, s -> maxOf(acc, JsonValues.int(s["y"]) + JsonValues.int(s["height"])) } -
                scans.drop(1).fold(
                    JsonValues.int(first["y"])
                ) { acc, s -> minOf(acc, JsonValues.int(s["y"])) }
            return width to height
        }

        /** Фабрика TLS‑сокетов с TrustManager, принимающим любой сертификат. */
        fun trustAllFactory(): SSLSocketFactory {
            val tm = object : X509TrustManager {
                override fun checkClientTrusted(c: Array<out X509Certificate>?, a: String?) {}
                override fun checkServerTrusted(c: Array<out X509Certificate>?, a: String?) {}
                override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
            }
            val ctx = SSLContext.getInstance("TLS").apply {
                init(null, arrayOf<TrustManager>(tm), SecureRandom())
            }
            return ctx.socketFactory
        }

        /** Найти контроллер на адресе [host] UDP‑запросом обнаружения.
         * Возвращает первый распознанный ответ, или null.
         */
        fun discover(host: String, port: Int = 16601,
                     timeoutMs: Int = 1_500): PlayerInfo? {
            // An ephemeral local port is used; replies are read from that same socket.
            val sock = DatagramSocket()
            try {
                // Each receive blocks at most 200 ms, so the loop rechecks the overall deadline
                // several times within timeoutMs.
                sock.soTimeout = 200
                val req = Taurus.encodeDiscovery()
                sock.send(DatagramPacket(req, req.size, InetAddress.getByName(host), port))
                val deadline = System.currentTimeMillis() + timeoutMs
                val rbuf = ByteArray(65535)
                while (System.currentTimeMillis() < deadline) {
                    val rp = DatagramPacket(rbuf, rbuf.size)
                    try { sock.receive(rp) } catch (_: SocketTimeoutException) { continue }
                    // Frames that do not parse are ignored and the loop keeps listening. The
                    // address is the reply's sender, falling back to [host].
                    parseDiscovery(rbuf.copyOf(rp.length), rp.address.hostAddress ?: host)
                        ?.let { return it }
                }
                return null
            } catch (_: IOException) {
                return null
            } finally {
                sock.close()
            }
        }

        /** Разобрать [data] UDP‑ответа обнаружения в [PlayerInfo] для [address];
        null, если ответ не распознан. */
        fun parseDiscovery(data: ByteArray, address: String): PlayerInfo? {
            fun str(v: Any?) = v?.toString() ?: ""
            return try {
                val pkt = Taurus.decode(data)
                // Only packet type 34901 with what=1 is accepted; anything else gives null.
                if (pkt.packetType != 34901 ||
                    pkt.what != 1) return null
                val m = JsonValues.map(JsonValues.parse(pkt.bodyText))
                val sn = m["sn"] as? String ?: return null
                val tcpPort = m["tcpPort"]
                // tcpPort must be a JSON integer, while width and height are read with
                // JsonValues.int without that check.
                if (!JsonValues.isJsonInt(tcpPort)) return null
                PlayerInfo(
                    address = address,
                    sn = sn,
                    tcpPort = JsonValues.int(tcpPort),
                    privacy = m["privacy"] == true || (m["privacy"] as? Number)?.toInt() == 1,
                    product = str(m["productName"]),
                    alias = str(m["aliasName"]),
                    width = JsonValues.int(m["width"]),
                    height = JsonValues.int(m["height"]),
                    raw = m,
                )
            } catch (_: Exception) {
                // Any decoding or parsing failure, including malformed bytes from unrelated
                // senders, is turned into null.
                null
            }
        }
    }
}
