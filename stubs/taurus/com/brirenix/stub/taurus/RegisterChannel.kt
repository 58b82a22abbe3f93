// Stand-in for the Taurus LED controller box: NOVA register reads on TCP 5200. A request is the
// 20-byte frame `55 AA …`; the answer is `AA 55`, ack, the echoed serno, bytes 4..15 of the
// request, the data length (u16 @16), the data, then the checksum 0x5555 + sum of bytes [2, end).
package com.brirenix.stub.taurus

import java.io.DataInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections

class RegisterChannel(port: Int, private val box: TaurusBox) : AutoCloseable {
    private val server = ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))
    private val clients = Collections.synchronizedSet(HashSet<Socket>())
    val port: Int get() = server.localPort

    init {
        acceptEach(server, clients, "taurus-reg", ::serve)
    }

    private fun serve(s: Socket) {
        val input = DataInputStream(s.getInputStream())
        val out = s.getOutputStream()
        while (true) {
            val req = ByteArray(20).also(input::readFully)
            if (u16(req, 0) != 0xAA55) break
            out.write(answer(req))
            out.flush()
        }
    }

    private fun answer(req: ByteArray): ByteArray {
        val card = box.card(req[7].toInt() and 0xFF, u16(req, 8))
        val address = (u16(req, 12).toLong() or (u16(req, 14).toLong() shl 16)) - 0x02000000L
        val length = u16(req, 16)
        val (ack, data) = when {
            checksum(req, 18) != u16(req, 18) -> 2 to ByteArray(0)
            card == null || !card.online -> 1 to ByteArray(0)
            else -> 0 to ByteArray(length) { i -> card.params.getOrElse((address + i).toInt()) { 0 } }
        }
        val frame = ByteArray(20 + data.size)
        req.copyInto(frame, 0, 0, 16)
        frame[0] = 0xAA.toByte(); frame[1] = 0x55
        frame[2] = ack.toByte()
        put16(frame, 16, data.size)
        data.copyInto(frame, 18)
        put16(frame, 18 + data.size, checksum(frame, 18 + data.size))
        return frame
    }

    private fun u16(b: ByteArray, off: Int) = (b[off].toInt() and 0xFF) or ((b[off + 1].toInt() and 0xFF) shl 8)

    private fun put16(b: ByteArray, off: Int, v: Int) { b[off] = v.toByte(); b[off + 1] = (v shr 8).toByte() }

    private fun checksum(b: ByteArray, end: Int): Int = (2 until end).fold(0x5555) { sum, i -> sum + (b[i].toInt() and 0xFF) } and 0xFFFF

    override fun close() {
        runCatching { server.close() }
        synchronized(clients) { clients.toList() }.forEach { runCatching { it.close() } }
    }
}
