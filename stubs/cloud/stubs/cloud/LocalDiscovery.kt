// Stand-in for the local server app's network discovery: answers `LEDCLOUD?` datagrams with {url, name}.
package stubs.cloud

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketException
import org.json.JSONObject

/** UDP on [host]:[port]: each `LEDCLOUD?` gets `{"url": <base url>, "name": <name>}` back. */
class LocalDiscovery(private val baseUrl: () -> String, private val name: String, port: Int, host: String) {
    private val socket = DatagramSocket(InetSocketAddress(host, port))

    /** The bound port (useful with port 0). */
    val port: Int get() = socket.localPort

    init {
        Thread({ loop() }, "local-discovery").apply { isDaemon = true }.start()
    }

    private fun loop() {
        val buf = ByteArray(512)
        while (true) {
            val p = DatagramPacket(buf, buf.size)
            try { socket.receive(p) } catch (_: SocketException) { return }
            if (String(p.data, 0, p.length).trim() != "LEDCLOUD?") continue
            val reply = JSONObject().put("url", baseUrl()).put("name", name).toString().toByteArray()
            socket.send(DatagramPacket(reply, reply.size, p.socketAddress))
        }
    }

    fun close() = socket.close()
}
