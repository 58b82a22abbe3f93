/*
 * Uploads or downloads one file on a screen over plain FTP, using raw sockets for both the control
 * and data connections. upload and download first check the path with splitRemotePath, then pass a
 * callback to session. session opens the control socket, checks the greeting, logs in, sets binary
 * mode and walks the directories before running that callback. The callback gets a passive data
 * port from Control, connects a second socket, sends STOR or RETR and moves the bytes. It then
 * closes the data socket and only after that reads the final transfer reply.
 */
package com.brirenix.android.controller

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Мини-FTP-клиент для Taurus-экрана: FTP-порт 16602, логин admin.
 * Заливка (STOR) и чтение (RETR) в пассивном режиме, без TLS.
 * Контроль и данные — сырые сокеты.
 */
object TaurusFtp {
    /**
     * This is the default control port for upload and download when the caller gives none.
     */
    const val PORT = 16602
    const val USER = "admin"

    /** Путь → (каталоги, имя файла); отказ на пустой путь, ".", ".." и
     *  переводы строки (протокол FTP построчный). */
    fun splitRemotePath(remotePath: String): Pair<List<String>, String> {
        // Backslashes are turned into slashes, and empty segments are filtered out.
        val parts = remotePath.replace('\\', '/').split(*charArrayOf()).filter { it.isNotEmpty() }
        // A segment that is . or .., or holds a CR or LF, is refused because each segment later
        // goes into a line-based command. An empty list is refused because there is no file name.
        if (parts.isEmpty() || parts.any {
                it == "." || it == ".." || it.contains('\r') || it.contains('\n')
            }
        ) throw CardOpException("неверный путь на FTP")
        // The last segment is the file name and the rest are directories, e.g. segments [a, b,
        // c.bin] give ([a, b], c.bin).
        return parts.dropLast(1) to parts.last()
    }

    /** FileInfoReq.sPath плеера: каталоги и имя файла, соединённые через "/". */
    fun devicePath(remotePath: String): String {
        // A bad path throws here, through splitRemotePath, before anything is joined.
        val (dirs, name) = splitRemotePath(remotePath)
        return "" + (dirs + name).joinToString("/")
    }

    /**
     * Залить [data] по FTP как [remotePath] (созданы недостающие каталоги).
     * Бросает CardOpException со смысловой причиной.
     */
    fun upload(
        host: String,
        password: String,
        remotePath: String,
        data: ByteArray,
        port: Int = PORT,
        username: String = USER,
        timeoutMs: Int = 15_000,
        onProgress: ((sent: Long, total: Long) -> Unit)? = null,
    ) {
        // Path errors surface before any socket is opened.
        val (dirs, name) = splitRemotePath(remotePath)
        session(host, password, port, username, timeoutMs, dirs, create = true) { ctl ->
            val port2 = ctl.passivePort()
            val dataSock = Socket()
            try {
                // The data socket is connected before STOR is sent, so the server already has a
                // peer when it replies 125 or 150.
                dataSock.connect(InetSocketAddress(host, port2), timeoutMs)
                dataSock.soTimeout = timeoutMs
                ctl.expect(ctl.cmd("STOR $name"), setOf(125, 150), "начало передачи")
                val total = data.size.toLong()
                onProgress?.invoke(0, total)
                val out = dataSock.getOutputStream()
                var off = 0
                while (off < data.size) {
                    // Data goes out in blocks of at most 65536 bytes, with onProgress after each
                    // one. For example, 150000 bytes report 0, 65536, 131072 and 150000. Empty
                    // data reports only (0, 0).
                    val n = minOf(65536, data.size - off)
                    out.write(data, off, n)
                    off += n
                    onProgress?.invoke(off.toLong(), total)
                }
                out.flush()
                // Shutting down output marks end of data for the server.
                dataSock.shutdownOutput()
            } finally {
                runCatching { dataSock.close() }
            }
            // The completion reply is read without sending a command, after the finally block has
            // closed the data socket.
            ctl.expect(ctl.replies.read(), setOf(226, 250), "")
        }
    }

    /**
     * Скачать [remotePath] по FTP. Файл больше [maxBytes] -> ошибка.
     * Бросает CardOpException.
     */
    fun download(
        host: String,
        password: String,
        remotePath: String,
        port: Int = PORT,
        username: String = USER,
        timeoutMs: Int = 15_000,
        maxBytes: Int = 64 * 1024 * 1024,
    ): ByteArray {
        val (dirs, name) = splitRemotePath(remotePath)
        // With create = false, a missing directory ends the session with an error instead of being
        // created.
        return session(host, password, port, username, timeoutMs, dirs, create = false) { ctl ->
            val port2 = ctl.passivePort()
            val dataSock = Socket()
            val buf = ByteArrayOutputStream()
            try {
                dataSock.connect(InetSocketAddress(host, port2), timeoutMs)
                dataSock.soTimeout = timeoutMs
                ctl.expect(ctl.cmd("RETR $name"), setOf(125, 150), "чтение файла $name")
                val input = dataSock.getInputStream()
                val chunk = ByteArray(65536)
                while (true) {
                    val n = input.read(chunk)
                    if (n < 0) break
                    // The size is checked before each chunk is appended, so the buffer never grows
                    // past maxBytes. For example, with maxBytes 100 and 80 bytes held, a 30-byte
                    // read throws.
                    if (buf.size() + n > maxBytes)
                        throw CardOpException("" + name + " больше " + maxBytes + "")
                    buf.write(chunk, 0, n)
                }
            } finally {
                runCatching { dataSock.close() }
            }
            ctl.expect(ctl.replies.read(), setOf(226, 250), "")
            // The bytes become the session result only after the 226 or 250 reply has been
            // checked.
            buf.toByteArray()
        }
    }

    /**
     * Runs the shared control sequence and hands the logged-in Control to body. An IOException,
     * timeouts included, is rethrown as CardOpException, and the control socket is closed in every
     * outcome.
     */
    private fun <T> session(
        host: String, password: String, port: Int, username: String, timeoutMs: Int,
        dirs: List<String>, create: Boolean, body: (Control) -> T,
    ): T {
        // An empty password is refused before any connection is made.
        if (password.isEmpty()) throw CardOpException("нет пароля FTP")
        val socket = Socket()
        try {
            socket.connect(InetSocketAddress(host, port), timeoutMs)
            // Every blocking read of a reply is bounded by timeoutMs.
            socket.soTimeout = timeoutMs
            val replies = Replies(BufferedInputStream(socket.getInputStream()))
            val ctl = Control(replies, socket.getOutputStream())
            // The greeting must be 220 before any command is sent.
            ctl.expect(ctl.replies.read(), setOf(220), "")
            run {
                val r = ctl.cmd("USER $username")
                // 331 means a password is wanted. A 230 reply to USER alone is also accepted, and
                // any other code fails.
                if (r.first == 331) ctl.expect(ctl.cmd("PASS $password"), setOf(230), "")
                else ctl.expect(r, setOf(230), "")
            }
            ctl.expect(ctl.cmd("TYPE I"), setOf(200), "двоичный режим")
            ctl.expect(ctl.cmd(""), setOf(250), "корневой каталог")
            for (dir in dirs) {
                // A 250 reply means the directory is entered. Otherwise, with create, one reply
                // must be 257 and the next 250; without create, the session throws.
                if (ctl.cmd("" + dir).first == 250) continue  // каталог уже есть
                if (create) {
                    ctl.expect(ctl.cmd("" + dir), setOf(257), "создание каталога $dir")
                    ctl.expect(ctl.cmd("" + dir), setOf(250), "переход в каталог $dir")
                } else {
                    throw CardOpException("FTP: нет каталога $dir")
                }
            }
            val result = body(ctl)
            // QUIT is sent only after body succeeds, and its failure is ignored, so the result
            // still returns.
            runCatching { ctl.cmd("QUIT") }
            return result
        } catch (e: IOException) {
            // When the exception has no message, its class name is used instead.
            throw CardOpException("FTP: ${e.message ?: e.javaClass.simpleName}")
        } finally {
            runCatching { socket.close() }
        }
    }

    /** Контрольное соединение: команда и ответ на неё. */
    private class Control(val replies: Replies, val out: OutputStream) {
        /**
         * Sends one CRLF-terminated line and blocks for the full reply, which keeps commands and
         * replies paired one to one.
         */
        fun cmd(text: String): Pair<Int, String> {
            out.write("$text\r\n".toByteArray())
            out.flush()
            return replies.read()
        }

        fun expect(reply: Pair<Int, String>, codes: Set<Int>, what: String) {
            // The reply text in the error is cut to 200 characters.
            if (reply.first !in codes)
                throw CardOpException(
                    "FTP: $what не удалось (${reply.first}): ${reply.second.take(200)}")
        }

        /** Порт канала данных из ответа на запрос пассивного режима. */
        fun passivePort(): Int {
            val r = cmd("")
            // The reply must be 229. The port comes from the first regex group of its text, and a
            // non-matching reply throws with its first 100 characters.
            expect(r, setOf(229), "пассивный режим")
            val m = Regex("").find(r.second)
                ?: throw CardOpException("" + r.second.take(100))
            val g = m.groupValues
            return g[1].toInt()
        }
    }

    /** Ответы сервера, в том числе многострочные. */
    private class Replies(private val inp: InputStream) {
        /** Строка ответа без конца строки. */
        private fun line(): String {
            val buf = ByteArrayOutputStream()
            while (true) {
                val b = inp.read()
                // End of stream with nothing read throws, but a partial last line is returned.
                if (b < 0) {
                    if (buf.size() == 0) throw CardOpException("FTP: соединение закрыто")
                    break
                }
                if (b == '\n'.code) break
                buf.write(b)
            }
            return buf.toByteArray().toString(Charsets.UTF_8).trimEnd(*charArrayOf())
        }

        /**
         * Collects lines until a reply ends. The first matching line sets the code. If its second
         * group is a space, that line is the whole reply. Otherwise lines are read until one
         * starts with the code and a space, and all collected lines are joined with newlines.
         */
        fun read(): Pair<Int, String> {
            val lines = mutableListOf<String>()
            var code: Int? = null
            while (true) {
                val l = line()
                lines.add(l)
                val m = Regex("").find(l)
                if (code == null) {
                    if (m != null) {
                        code = m.groupValues[1].toInt()
                        if (m.groupValues[2] == " ") return code to l
                    }
                } else if (l.startsWith("$code ")) {
                    return code to lines.joinToString("\n")
                }
            }
        }
    }
}
