package com.brirenix.android.controller

import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.SocketTimeoutException

/**
 * Чтение регистров NOVA по паре потоков. Запрос — кадр [NovaRegisters.encodeRead], ответ — тот же
 * 18-байтный заголовок, но с началом `AA 55` ([NovaRegisters.RESPONSE]): ack@2, serno@3 (эхо
 * запроса), длина данных u16@16, затем данные и контрольная сумма u16 [NovaRegisters.crc] по
 * байтам `[2, конец данных)`. Чтение длиннее [NovaRegisters.MAX_CHUNK] идёт частями; вызовы
 * выполняются по одному.
 *
 * Таймаут сокета — [RegisterTimeoutException]; конец потока, иная ошибка ввода-вывода или
 * чужая сигнатура (поток рассинхронизирован) — [RegisterLinkException]; ack ≠ 0, неверные serno,
 * длина или контрольная сумма при живом канале — [RegisterException].
 */
open class StreamRegisterReader(
    private val input: InputStream,
    private val output: OutputStream,
) : RegisterReader {
    private var serno = 0

    @Synchronized
    override fun read(address: Long, length: Int, port: Int, index: Int, device: Int): ByteArray {
        val out = ByteArray(length)
        var done = 0
        while (done < length) {
            val n = minOf(NovaRegisters.MAX_CHUNK, length - done)
            val addr = address + done
            serno = (serno + 1) and 0xFF
            val reply = try {
                output.write(NovaRegisters.encodeRead(serno, addr, n, device, port, index))
                output.flush()
                receive()
            } catch (e: SocketTimeoutException) {
                throw RegisterTimeoutException()
            } catch (e: IOException) {
                throw RegisterLinkException("обрыв связи с регистрами: ${e.message ?: e.javaClass.simpleName}")
            }
            if (reply.serno != serno) throw RegisterException("ответ на чужой запрос (serno ${reply.serno} != $serno)")
            if (reply.ack != 0) throw RegisterException(NovaRegisters.ackText(reply.ack, addr))
            if (reply.data.size != n) throw RegisterException("ответ ${reply.data.size} байт вместо $n @0x%08x".format(addr))
            reply.data.copyInto(out, done)
            done += n
        }
        return out
    }

    /** Один кадр ответа: заголовок, данные, контрольная сумма. */
    private fun receive(): NovaRegisters.Reply {
        val head = readFully(NovaRegisters.HDR_SIZE)
        if (Taurus.u16(head, 0) != NovaRegisters.RESPONSE) throw RegisterLinkException("поток регистров рассинхронизирован")
        val frame = head + readFully(Taurus.u16(head, 16) + 2)
        val end = frame.size - 2
        if (NovaRegisters.crc(frame, 2, end) != Taurus.u16(frame, end)) throw RegisterException("ошибка CRC ответа")
        return NovaRegisters.Reply(frame[2].toInt() and 0xFF, frame[3].toInt() and 0xFF, frame.copyOfRange(NovaRegisters.HDR_SIZE, end))
    }

    private fun readFully(n: Int): ByteArray {
        val b = ByteArray(n)
        var off = 0
        while (off < n) {
            val r = input.read(b, off, n - off)
            if (r < 0) throw EOFException("соединение закрыто")
            off += r
        }
        return b
    }
}
