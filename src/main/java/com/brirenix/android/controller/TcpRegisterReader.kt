package com.brirenix.android.controller

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Raw register access over a direct TCP socket. This class has no knowledge of
 * which register/address it reads — the caller supplies the address.
 */
class TcpRegisterReader private constructor(
    private val socket: Socket,
) : StreamRegisterReader(socket.getInputStream(), socket.getOutputStream()) {

    /**
     * Closing the socket also ends both streams handed to the superclass; errors on close are
     * swallowed.
     */
    override fun close() {
        runCatching { socket.close() }
    }

    companion object {
        fun open(host: String, port: Int = NovaRegisters.PORT, timeoutMs: Int = 2_000): TcpRegisterReader {
            val socket = Socket()
            try {
                // The same timeout bounds the connect and, via soTimeout, every later blocking
                // read.
                socket.connect(InetSocketAddress(host, port), timeoutMs)
                socket.soTimeout = timeoutMs
            } catch (error: IOException) {
                // A failed connect must not leak the unconnected socket before the error is
                // rethrown.
                socket.runCatching { close() }
                throw error
            }
            return TcpRegisterReader(socket)
        }
    }
}
