/*
 * Answers LAN discovery datagrams over UDP. start binds a broadcast-enabled socket and launches a
 * daemon thread running loop. The loop reads datagrams, filters them with isQuery and sends the
 * current reply() text back to each sender. stop closes the socket, which ends the loop.
 */
package com.brirenix.android.gateway

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketException

/**
 * UDP-обнаружение по LAN: на запрос `LEDGW?` отвечаем строкой из [reply].
 * Отвечаем всем подряд; фильтра по отправителю нет.
 */
class GatewayDiscovery(
    private val reply: () -> String,
    private val port: Int = Gateway.DISCOVERY_PORT,
    /** null = любой адрес. */
    private val bindHost: String? = null
) {
    @Volatile private var socket: DatagramSocket? = null
    private var thread: Thread? = null

    /**
     * Returns -1 while not started or after stop.
     */
    val localPort: Int get() = socket?.localPort ?: -1

    @Synchronized
    fun start() {
        // Makes repeated start calls a no-op while a socket is open.
        if (socket != null) return
        val addr = if (bindHost == null) InetSocketAddress(port)
                   else InetSocketAddress(bindHost, port)
        // The socket is created unbound so reuseAddress can be set before binding.
        val s = DatagramSocket(null)
        s.reuseAddress = true
        s.broadcast = true
        try {
            s.bind(addr)
        } catch (e: Exception) {
            // Closes the socket on bind failure so it is not left open, then rethrows to the
            // caller.
            s.close()
            throw e
        }
        socket = s
        thread = Thread({ loop(s) }, "gw-discovery").apply { isDaemon = true }.also { it.start() }
    }

    @Synchronized
    fun stop() {
        // Closing the socket makes the blocking receive throw SocketException, which ends loop;
        // the thread is not joined.
        socket?.close()
        socket = null
        thread = null
    }

    private fun loop(s: DatagramSocket) {
        // Longer datagrams are cut to 512 bytes, and isQuery then rejects them by length.
        val buf = ByteArray(512)
        while (!s.isClosed) {
            val packet = DatagramPacket(buf, buf.size)
            try {
                s.receive(packet)
            } catch (e: SocketException) {
                return  // закрыли
            } catch (e: Exception) {
                continue
            }
            if (!isQuery(packet.data, packet.length)) continue
            try {
                // reply() is evaluated per query, so each answer reflects current state.
                val out = reply().toByteArray(Charsets.UTF_8)
                s.send(DatagramPacket(out, out.size, packet.socketAddress))
            } catch (e: Exception) {
                // ответ не отправлен
            }
        }
    }

    companion object {
        fun isQuery(data: ByteArray, length: Int): Boolean {
            // Lengths outside 6..64 are rejected before decoding; trim lets surrounding whitespace
            // such as a trailing newline through.
            if (length !in 6..64) return false
            return String(data, 0, length, Charsets.US_ASCII).trim() == Gateway.DISCOVERY_QUERY
        }
    }
}
