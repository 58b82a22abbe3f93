/*
 * Checks that Taurus.decode rejects cut or altered packets and that StreamRegisterReader checks a
 * reply's CRC, ack and serial number before using its data. Each failure must surface as a
 * RegisterException, or as its link or timeout subtype. reply() builds replies by hand in the
 * layout the reader reads.
 */
package com.brirenix.android.controller

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.SocketTimeoutException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test

/** Error paths of the Taurus packet codec and of the NOVA register reader. */
class TaurusWireTest {

    @Test
    fun malformedPacketsAreRejected() {
        // linkedMapOf keeps insertion order, so the decoded body text must show ratio before
        // orderId.
        val pkt = Taurus.encode(7, 24, 1, 4, Taurus.bodyBytes(linkedMapOf("ratio" to 5, "orderId" to -1)))
        assertEquals("""{"ratio":5,"orderId":-1}""", Taurus.decode(pkt).bodyText)
        // Cut to 10 bytes, missing its last byte, and with its first byte zeroed.
        for (bad in listOf(pkt.copyOf(10), pkt.copyOf(pkt.size - 1), pkt.clone().also { it[0] = 0 })) {
            assertThrows(TaurusException::class.java) { Taurus.decode(bad) }
        }
    }

    /**
     * Layout: RESPONSE at 0, ack at 2, serno at 3, data length at 16, data from 18, then a CRC
     * over bytes 2 up to the end of the data.
     */
    private fun reply(ack: Int, data: ByteArray, serno: Int = 1): ByteArray {
        val f = ByteArray(20 + data.size)
        Taurus.putU16(f, 0, NovaRegisters.RESPONSE)
        f[2] = ack.toByte()
        f[3] = serno.toByte()
        Taurus.putU16(f, 16, data.size)
        data.copyInto(f, 18)
        Taurus.putU16(f, 18 + data.size, NovaRegisters.crc(f, 2, 18 + data.size))
        return f
    }

    private fun read(input: InputStream) = StreamRegisterReader(input, ByteArrayOutputStream()).read(0x02000017, 2)

    @Test
    fun registerRepliesAreCheckedBeforeTheirDataIsUsed() {
        // Changing the first data byte breaks the CRC; the error is a plain RegisterException, not
        // a link failure.
        val badCrc = reply(0, byteArrayOf(5, 6)).also { it[18]++ }
        assertFalse(assertThrows(RegisterException::class.java) { read(ByteArrayInputStream(badCrc)) } is RegisterLinkException)
        val nack = assertThrows(RegisterException::class.java) { read(ByteArrayInputStream(reply(1, ByteArray(0)))) }
        assertEquals(NovaRegisters.ackText(1, 0x02000017), nack.message)
        // serno 9 instead of the default 1 is rejected.
        assertThrows(RegisterException::class.java) { read(ByteArrayInputStream(reply(0, byteArrayOf(5, 6), serno = 9))) }
        // Five zero bytes are too few for a reply and count as a link failure.
        assertThrows(RegisterLinkException::class.java) { read(ByteArrayInputStream(ByteArray(5))) }
        assertThrows(RegisterTimeoutException::class.java) {
            read(object : InputStream() { override fun read(): Int = throw SocketTimeoutException() })
        }
    }
}
