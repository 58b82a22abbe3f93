/*
 * Connects to a controller over the local network. detect asks the hosts for discovery data,
 * managementPortOpen makes a one-second TCP probe, and open logs in with the password. open tries
 * the player's address and then the configured hosts, each twice, and wraps the first
 * authenticated client in a Session tied to the host that answered. The Session forwards requests
 * to that client and opens a separate register connection to the same host on first need. Closing
 * the Session closes both connections.
 */
package com.brirenix.android.controller

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import javax.net.ssl.SSLSocketFactory

/**
 * Подключение к управлению по локальной сети: обнаружение + TCP(+SSL) вход по паролю Taurus.
 */
class LocalTaurusConnector(
    private val hosts: () -> List<String> = { listOf("127.0.0.1") },
    private val discoveryPort: Int = 16601,
    /* null — порт управления берётся из PlayerInfo (для пробы порта — 16606) */
    private val managementPort: Int? = null,
    /* TCP-порт регистров NOVA */
    private val registerPort: Int = NovaRegisters.PORT,
    private val timeoutMs: Int = 6_000,
    private val connectTimeoutMs: Int = 3_000,
    private val tlsFactory: () -> SSLSocketFactory = { TaurusClient.trustAllFactory() },
    private val clientName: String = "BrireNix Android",
    private val retryPauseMs: Long = 500
) : ControllerConnector {

    // Hosts are deduplicated and queried in order with a 1500 ms discovery timeout; the first
    // non-null PlayerInfo wins, and the result is null if none answers.
    override fun detect(): PlayerInfo? =
        hosts().distinct().firstNotNullOfOrNull { host ->
            TaurusClient.discover(host, discoveryPort, 1500)
        }

    /** TCP-проба порта управления на первом из адресов. */
    override fun managementPortOpen(): Boolean {
        // A new socket is used for each probe, and finally closes it on both paths, so true means
        // the connection was actually made.
        val s = Socket()
        try {
            s.connect(
                InetSocketAddress(hosts().firstOrNull() ?: "127.0.0.1",
                                  managementPort ?: 16606),
                1000
            )
        } catch (e: IOException) {
            return false
        } finally {
            runCatching { s.close() }
        }
        return true
    }

    override fun open(info: PlayerInfo, password: String): ControllerSession {
        val candidates = (listOf(info.address) + hosts()).distinct()
        var lastError: Exception? = null
        // Пробуем каждый адрес дважды.
        for (host in candidates + candidates) {
            // The connect timeout is capped by the overall timeout.
            val port = managementPort ?: info.tcpPort
            val client = TaurusClient(
                host = host,
                port = port,
                privacy = info.privacy,
                timeoutMs = timeoutMs,
                connectTimeoutMs = minOf(connectTimeoutMs, timeoutMs),
                tlsFactory = tlsFactory
            )
            val reply = try {
                client.connect()
                client.login(info.sn, password, clientName = clientName)
            } catch (e: Exception) {
                client.close()
                // Only IOException and other TaurusException failures lead to a retry after
                // retryPauseMs; the last one is kept for the final message.
                if (e is TaurusStatusException) throw e // ошибка статуса — без повторов
                if (e !is IOException && e !is TaurusException) throw e
                lastError = e
                Thread.sleep(retryPauseMs)
                continue
            }
            // The session records the host that answered, so register reads go to that host.
            if (client.authenticated) return Session(client, info.copy(address = host))
            client.close()
            // Any reply that did not authenticate ends the loop without trying other hosts;
            // validation true is reported as busy instead of a rejected password.
            if (reply?.get("validation") == true) throw TaurusBusyException()
            throw TaurusException(
                "контроллер не принял пароль (задайте пароль на странице настройки http://<ip>:8780)"
            )
        }
        // This is reached only after every attempt failed with a retryable error.
        throw TaurusException(
            "нет связи с контроллером ${info.sn} (${candidates.joinToString(", ")}): ${lastError?.message ?: lastError}"
        )
    }

    private inner class Session(
        private val client: TaurusClient,
        override val info: PlayerInfo
    ) : ControllerSession {

        // Регистры — отдельным сокетом при первой потребности; недоступность порта
        // регистров не ломает управление.
        private var regs: RegisterReader? = null
        /**
         * A failed register connection is tried only once per session; later calls return null.
         */
        private var regsTried = false

        override fun request(what: Int, type: Int, action: Int, body: Any?, timeoutMs: Long?): Any? =
            client.request(what, type, action, body, timeoutMs)

        override fun requestPolling(
            what: Int, type: Int, action: Int, body: Any?,
            timeoutMs: Long, poll: PollSpec, pollIntervalMs: Long, onPoll: (Any?) -> Unit
        ): Any? = client.requestPolling(what, type, action, body, timeoutMs, poll, pollIntervalMs, onPoll)

        override fun registers(): RegisterReader? {
            if (!regsTried) {
                regsTried = true
                regs = runCatching {
                    TcpRegisterReader.open(client.host, registerPort, timeoutMs = 2_000)
                }.getOrNull()
            }
            return regs
        }

        override fun close() {
            // regs stays null if opening it was never attempted or failed.
            regs?.close()
            client.close()
        }
    }
}
