// Stand-in for the Taurus LED controller box: its packet frames (24-byte little-endian header, then
// a UTF-8 JSON body), in the layout written in the app's Taurus KDoc.
package com.brirenix.stub.taurus

import java.nio.ByteBuffer
import java.nio.ByteOrder

/** One frame: header fields and body. */
class Frame(
    val packetType: Int,
    val sequence: Long,
    val what: Int,
    val type: Int,
    val action: Int,
    val status: Int,
    val body: ByteArray,
) {
    fun encode(): ByteArray = ByteBuffer.allocate(HEADER + body.size).order(ByteOrder.LITTLE_ENDIAN)
        .putInt(MAGIC).putShort(packetType.toShort()).putShort(0).putInt(sequence.toInt())
        .putShort(what.toShort()).put(type.toByte()).put(action.toByte())
        .putInt(body.size).putInt(status).put(body).array()

    companion object {
        const val HEADER = 24
        const val MAGIC = 0x4E4F5641
        const val REQUEST = 0x5251
        const val REPLY = 21072
        const val DISCOVERY = 0x8854
        const val DISCOVERY_REPLY = 34901

        /** Header fields of [head] (24 bytes) with the given body; null when the magic is wrong. */
        fun parse(head: ByteArray, body: ByteArray): Frame? {
            val b = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN)
            if (b.getInt(0) != MAGIC) return null
            return Frame(
                b.getShort(4).toInt() and 0xFFFF, b.getInt(8).toLong() and 0xFFFFFFFFL,
                b.getShort(12).toInt() and 0xFFFF, head[14].toInt() and 0xFF, head[15].toInt() and 0xFF,
                b.getInt(20), body,
            )
        }

        /** Body length from a 24-byte header. */
        fun bodyLength(head: ByteArray): Int = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).getInt(16)
    }
}
