// Stand-in for the Taurus LED controller box: UDP discovery (16601). A discovery request frame
// (packetType 0x8854, what 1) is answered with packetType 34901, what 1 and the box's JSON.
package com.brirenix.stub.taurus

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONObject

class DiscoveryChannel(port: Int, private val box: TaurusBox) : AutoCloseable {
    private val socket = DatagramSocket(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port))
    val port: Int get() = socket.localPort

    init {
        thread("taurus-discovery") {
            val buf = ByteArray(2048)
            while (!socket.isClosed) {
                val p = DatagramPacket(buf, buf.size)
                try { socket.receive(p) } catch (_: IOException) { break }
                if (p.length < Frame.HEADER) continue
                val req = Frame.parse(buf.copyOf(Frame.HEADER), ByteArray(0)) ?: continue
                if (req.packetType != Frame.DISCOVERY || req.what != 1) continue
                val reply = Frame(Frame.DISCOVERY_REPLY, req.sequence, 1, 0, 0, 0, info().toString().toByteArray()).encode()
                runCatching { socket.send(DatagramPacket(reply, reply.size, p.socketAddress)) }
            }
        }
    }

    private fun info() = JSONObject().put("sn", box.sn).put("tcpPort", box.commandPort).put("privacy", false)
        .put("productName", box.productName).put("aliasName", "stand-in").put("width", box.cards.maxOf { it.x + it.width })
        .put("height", box.cards.maxOf { it.y + it.height })

    override fun close() = socket.close()
}
