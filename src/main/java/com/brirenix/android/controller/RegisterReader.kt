package com.brirenix.android.controller

import java.io.IOException

/**
 * Чтение регистров платы по адресу.
 */
interface RegisterReader {
    /**
     * Прочитать [length] байт регистра платы по адресу [address].
     *
     * @param length число байт для чтения.
     * @param port порт платы, 0 по умолчанию.
     * @param index индекс внутри порта, 0 по умолчанию.
     * @param device номер устройства, 1 по умолчанию.
     */
    @Throws(RegisterException::class, IOException::class)
    fun read(address: Long, length: Int, port: Int = 0, index: Int = 0, device: Int = 1): ByteArray

    /**
     * Освободить транспорт. По умолчанию ничего не делает.
     */
    fun close() {}
}
