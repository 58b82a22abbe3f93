// Stand-in for the Taurus LED controller box: its TCP command channel (16606). Each request is
// answered on its own thread, so polls keep being answered while a long request is pending.
package com.brirenix.stub.taurus

import java.io.DataInputStream
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections
import java.util.concurrent.Executors

class CommandChannel(port: Int, private val commands: BoxCommands) : AutoCloseable {
    private val server = ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))
    private val clients = Collections.synchronizedSet(HashSet<Socket>())
    private val workers = Executors.newCachedThreadPool { r -> Thread(r, "taurus-cmd").apply { isDaemon = true } }
    val port: Int get() = server.localPort

    init {
        acceptEach(server, clients, "taurus-conn", ::serve)
    }

    private fun serve(s: Socket) {
        val loggedIn = BooleanArray(1)
        val out = s.getOutputStream()
        val input = DataInputStream(s.getInputStream())
        while (true) {
            val head = ByteArray(Frame.HEADER).also(input::readFully)
            val req = Frame.parse(head, ByteArray(Frame.bodyLength(head)).also(input::readFully)) ?: break
            workers.execute {
                val bytes = commands.answer(req, loggedIn).encode()
                runCatching { synchronized(out) { out.write(bytes); out.flush() } }
            }
        }
    }

    override fun close() {
        runCatching { server.close() }
        synchronized(clients) { clients.toList() }.forEach { runCatching { it.close() } }
        workers.shutdownNow()
    }
}

internal fun thread(name: String, body: () -> Unit) = Thread(body, name).apply { isDaemon = true; start() }

/** Accepts on [server] until it closes; each connection is served on its own thread, in [clients] until it ends. */
internal fun acceptEach(server: ServerSocket, clients: MutableSet<Socket>, name: String, serve: (Socket) -> Unit) =
    thread("$name-accept") {
        while (!server.isClosed) {
            val s = try { server.accept() } catch (_: IOException) { break }
            clients += s
            thread(name) {
                try {
                    serve(s)
                } catch (_: IOException) {
                } finally {
                    clients -= s
                    runCatching { s.close() }
                }
            }
        }
    }
