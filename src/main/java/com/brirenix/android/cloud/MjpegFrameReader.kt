/*
 * Extracts successive JPEG frames from one shared multipart stream. next() first reads part header
 * lines until a blank line or a 0xFF byte. It then reads the body by Content-Length, by boundary
 * delimiter, or by scanning for EOI, and trims the result with trimToJpeg, skipping parts that
 * have no SOI. Every helper reads from the same inp, so each starts where the previous one
 * stopped.
 */
package com.brirenix.android.cloud

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream

/**
 * Парсер multipart/x-mixed-replace: читает подряд JPEG-кадры из общего потока.
 * Сначала ищет per-part `Content-Length`, если его нет — читает до границы части,
 * а без границы — до маркера JPEG EOI (FF D9). Каждый кадр обрезается по
 * маркерам SOI (FF D8) и EOI.
 */
class MjpegFrameReader(
    input: InputStream,
    boundary: String?,
    private val maxFrame: Int = Mjpeg.MAX_FRAME_BYTES,
) {
    /**
     * peekByte needs mark/reset, so a stream without it is wrapped in a 64 KiB buffer.
     */
    private val inp = if (input.markSupported()) input else BufferedInputStream(input, 64 * 1024)
    /**
     * ISO_8859_1 maps each boundary character to exactly one byte, so the delimiter can be
     * compared against raw body bytes.
     */
    private val delimiter = boundary?.let { "--$it".toByteArray(Charsets.ISO_8859_1) }
    private val closing = boundary?.let { "--$it--" }

    /** Следующий полный JPEG или null на конце потока / битом заголовке. */
    fun next(): ByteArray? {
        while (true) {
            var contentLength = -1
            var sawHeaders = false
            while (true) {
                val b = peekByte() ?: return null
                // Маркер JPEG SOI (FF D8) — кадр без заголовков части.
                if (b == 0xFF) break
                val line = readLine() ?: return null
                val t = line.trim()
                // A blank line before any header, such as the CRLF left after the previous body,
                // is skipped rather than treated as the end of the headers.
                if (t.isEmpty()) { if (sawHeaders) break; continue }
                if (t.startsWith("--")) {
                    // A boundary line other than the closing one still counts as a header line, so
                    // the following blank line ends the header loop.
                    if (closing != null && t == closing) return null
                } else {
                    val colon = t.indexOf(':')
                    if (colon <= 0) continue
                    if (t.substring(0, colon).trim().equals("content-length", true)) {
                        // A Content-Length that can't be parsed becomes -1, which falls through to
                        // the delimiter or EOI scan.
                        contentLength = t.substring(colon + 1).trim().toIntOrNull() ?: -1
                    }
                }
                sawHeaders = true
            }

            // A length of 0 or less takes the scanning branch, and only lengths above maxFrame
            // throw.
            val raw = when {
                contentLength in 1..maxFrame -> readExactly(contentLength) ?: return null
                contentLength > maxFrame -> throw IOException("MJPEG frame too large: $contentLength")
                else -> {
                    if (delimiter != null) readUntilDelimiter(delimiter) ?: return null
                    else readUntilEoi() ?: return null
                }
            }
            val frame = trimToJpeg(raw)
            if (frame != null) return frame
            // Не нашли SOI — продолжаем искать следующий заголовок части.
        }
    }

    private fun peekByte(): Int? {
        inp.mark(1)
        val b = inp.read()
        inp.reset()
        return if (b < 0) null else b
    }

    /**
     * Each byte is treated as one char, and trimEnd drops the CR of a CRLF; at EOF a partial line
     * is returned and an empty one gives null.
     */
    private fun readLine(): String? {
        val sb = StringBuilder()
        while (true) {
            val b = inp.read()
            if (b < 0) return if (sb.isEmpty()) null else sb.toString()
            if (b == '\n'.code) return sb.toString().trimEnd()
            sb.append(b.toChar())
            if (sb.length > 8192) throw IOException("MJPEG header line too long")
        }
    }

    /**
     * read may return fewer bytes than asked for, so this loops; EOF in the middle of a frame
     * gives null, which ends next().
     */
    private fun readExactly(n: Int): ByteArray? {
        val buf = ByteArray(n)
        var off = 0
        while (off < n) {
            val r = inp.read(buf, off, n - off)
            if (r < 0) return null
            off += r
        }
        return buf
    }

    /**
     * The buffer starts at 64 KiB and doubles as needed. The full comparison runs only when the
     * byte matches the delimiter's last byte. For a body "...FF D9\r\n--b", the delimiter "--b" is
     * cut first and then the CRLF; at EOF the bytes read so far are returned unstripped.
     */
    private fun readUntilDelimiter(delim: ByteArray): ByteArray? {
        var buf = ByteArray(64 * 1024)
        var len = 0
        val last = delim[delim.size - 1]
        while (true) {
            val b = inp.read()
            if (b < 0) break
            if (len == buf.size) {
                if (len >= maxFrame + delim.size) throw IOException("MJPEG frame too large")
                buf = buf.copyOf(len * 2)
            }
            buf[len++] = b.toByte()
            if (b.toByte() == last && len >= delim.size && buf.endsWith(len, delim)) {
                return buf.copyOf(len - delim.size).stripTrailingCrlf()
            }
        }
        return if (len > 0) buf.copyOf(len) else null
    }

    private fun ByteArray.endsWith(n: Int, d: ByteArray): Boolean {
        val start = n - d.size
        for (i in d.indices) if (this[start + i] != d[i]) return false
        return true
    }

    private fun readUntilEoi(): ByteArray? {
        val out = ByteArrayOutputStream(64 * 1024)
        var prev = -1
        while (true) {
            val b = inp.read()
            if (b < 0) return if (out.size() > 0) out.toByteArray() else null
            out.write(b)
            // The read stops right after FF D9, leaving the following bytes for the next header
            // scan.
            if (prev == 0xFF && b == 0xD9) return out.toByteArray()
            if (out.size() > maxFrame) throw IOException("MJPEG frame too large")
            prev = b
        }
    }

    private fun ByteArray.stripTrailingCrlf(): ByteArray {
        var end = size
        while (end > 0 && (this[end - 1] == '\n'.code.toByte() || this[end - 1] == '\r'.code.toByte())) {
            end--
        }
        return if (end != size) copyOf(end) else this
    }

    companion object {
        /** Обрезать по маркерам JPEG (FF D8 .. FF D9); null если не JPEG. */
        fun trimToJpeg(b: ByteArray): ByteArray? {
            var start = -1
            for (i in 0 until b.size - 1) {
                if (b[i] == 0xFF.toByte() && b[i + 1] == 0xD8.toByte()) { start = i; break }
            }
            if (start < 0) return null
            var end = -1
            for (i in b.size - 2 downTo (start + 1)) {
                if (b[i] == 0xFF.toByte() && b[i + 1] == 0xD9.toByte()) { end = i + 2; break }
            }
            if (end < 0) end = b.size
            return if (start == 0 && end == b.size) b else b.copyOfRange(start, end)
        }
    }
}
