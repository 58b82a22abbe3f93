package com.brirenix.android.controller

/**
 * Протокол регистров NOVA: адресация и кодеки пакета (заголовок + контрольная сумма).
 */
object NovaRegisters {

    /** TCP-порт регистров. */
    const val PORT = 5200

    /** Магические числа кадра запроса и ответа. */
    const val REQUEST = 0xAA55
    const val RESPONSE = 0x55AA

    /** Наибольший размер данных в одном пакете регистров. */
    const val MAX_CHUNK = 1024

    /** Класс устройства в адресе. */
    const val DEV_SENDER = 0
    const val DEV_RECEIVER = 1
    const val DEV_FUNCTION = 2

    /** Длина заголовка запроса (без контрольной суммы). */
    const val HDR_SIZE = 18

    private val ACK_TEXT = mapOf(
        1 to "таймаут",
        2 to "ошибка CRC запроса",
        3 to "ошибка CRC ответа",
        4 to "неизвестная команда"
    )

    /** Текст ack-кода с адресом регистра. */
    fun ackText(ack: Int, address: Long): String =
        ((ACK_TEXT[ack] ?: "ошибка $ack") + " @0x%08x").format(address)

    /** Ответ устройства на чтение регистров. */
    data class Reply(val ack: Int, val serno: Int, val data: ByteArray)

    /** Пакет запроса на чтение `length` байт регистров. */
    fun encodeRead(serno: Int, address: Long, length: Int, device: Int, port: Int, index: Int): ByteArray {
        val p = ByteArray(HDR_SIZE)
        Taurus.putU16(p, 0, REQUEST)
        p[2] = 0 // ack
        p[3] = serno.toByte()
        p[4] = (-2).toByte() // 0xFE: чтение регистров
        p[5] = 0
        p[6] = device.toByte()
        p[7] = port.toByte()
        Taurus.putU16(p, 8, index and 0xFFFF)
        p[10] = 0
        p[11] = 0
        Taurus.putU32(p, 12, address.and(0xFFFF_FFFFL))
        Taurus.putU16(p, 16, length)
        return p.copyOf(20).also { Taurus.putU16(it, 18, crc(p)) }
    }

    /**
     * Контрольная сумма: 0x5555 плюс сумма байтов `[from, to)`, младшие 16 бит.
     */
    fun crc(buf: ByteArray, from: Int = 2, to: Int = buf.size): Int {
        var sum = 0x5555
        for (i in from until to) sum += buf[i].toInt() and 0xFF
        return sum and 0xFFFF
    }
}
