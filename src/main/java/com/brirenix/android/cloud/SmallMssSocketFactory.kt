package com.brirenix.android.cloud

import android.system.OsConstants
import com.brirenix.android.core.OpTrace
import java.io.FileDescriptor
import java.io.IOException
import java.lang.reflect.Method
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import javax.net.SocketFactory

/**
 * Socket factory that caps TCP_MAXSEG on every socket it creates and forces
 * TCP_NODELAY on.
 *
 * [override] may supply a per-connection MSS; values outside
 * [[MIN_MSS], 1460] (or null) fall back to [DEFAULT_MSS].
 */
class SmallMssSocketFactory(
    private val override: () -> Int? = { null },
) : SocketFactory() {

    private fun tune(s: Socket): Socket {
        // The upper bound is exclusive, so 1460 is still accepted; 87 or 1461 fall back to 128.
        val mss = override()?.takeIf { it in MIN_MSS until 1461 } ?: DEFAULT_MSS
        try {
            s.tcpNoDelay = true
            setsockoptInt(
                socketFd(s), OsConstants.IPPROTO_TCP, TCP_MAXSEG, mss)
            OpTrace.log("BrireNix.upload", "new connection, TCP_MAXSEG $mss set")
        } catch (t: Throwable) {
            // Best-effort only -- a failed clamp must never break the connection.
            // Throwable, not Exception: the reflective lookup can also raise Errors.
            OpTrace.log("BrireNix.upload",
                "new connection, TCP_MAXSEG not set: ${t.javaClass.simpleName} " +
                    "${t.message ?: t.cause?.message}")
        }
        return s
    }

    /** Runs [block] on this socket; when it fails the socket is closed before the error goes on. */
    private inline fun Socket.orClose(block: Socket.() -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            close()
            throw e
        }
    }

    override fun createSocket(): Socket = tune(Socket())

    @Throws(IOException::class)
    override fun createSocket(host: String, port: Int): Socket {
        // Tuning must happen on the unconnected socket, because the MSS is advertised in the SYN;
        // clamping after connect would not affect the handshake.
        val socket = tune(Socket())
        socket.orClose { connect(InetSocketAddress(host, port)) }
        return socket
    }

    @Throws(IOException::class)
    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket {
        val socket = tune(Socket())
        // Bind before connect so the local address applies to this connection; the clamp has
        // already been set by then.
        socket.orClose {
            bind(InetSocketAddress(localHost, localPort))
            connect(InetSocketAddress(host, port))
        }
        return socket
    }

    @Throws(IOException::class)
    override fun createSocket(host: InetAddress, port: Int): Socket {
        val socket = tune(Socket())
        socket.orClose { connect(InetSocketAddress(host, port)) }
        return socket
    }

    @Throws(IOException::class)
    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket {
        val socket = tune(Socket())
        socket.orClose {
            bind(InetSocketAddress(localAddress, localPort))
            connect(InetSocketAddress(address, port))
        }
        return socket
    }

    companion object {
        const val TCP_MAXSEG = 2

        /** Smallest override value accepted. */
        const val MIN_MSS = 88

        /** MSS used when no valid override is given. */
        const val DEFAULT_MSS = 128

        private val INT = Int::class.javaPrimitiveType!!

        private fun socketFd(s: Socket): FileDescriptor =
            Socket::class.java.getMethod("getFileDescriptor\$")
                .invoke(s) as FileDescriptor

        /**
         * Looks up an android.system.Os method reflectively, falling back to
         * the libcore.io.Libcore.os instance. Returns (receiver, method).
         */
        private fun os(name: String, vararg sig: Class<*>): Pair<Any?, Method> =
            try {
                // A static Os method needs no receiver, hence the null target passed to invoke.
                Pair(
                    null,
                    Class.forName("android.system.Os").getMethod(name, *sig),
                )
            } catch (e: NoSuchMethodException) {
                // Used only when Os lacks the method; the Libcore.os instance becomes the
                // receiver.
                val libcore = Class.forName("libcore.io.Libcore")
                val os = libcore.getField("os").get(null)
                Pair(os, os.javaClass.getMethod(name, *sig))
            }

        /**
         * The method is looked up again on every call; nothing is cached.
         */
        private fun setsockoptInt(fd: FileDescriptor, level: Int, option: Int, value: Int) {
            val (target, method) = os(
                "setsockoptInt", FileDescriptor::class.java,
                INT, INT, INT)
            method.invoke(target, fd, level, option, value)
        }
    }
}
