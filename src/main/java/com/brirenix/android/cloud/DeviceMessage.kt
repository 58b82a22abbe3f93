package com.brirenix.android.cloud

/**
 * Структурированные сообщения устройство→бэкенд.
 */
sealed class DeviceMessage {
    /** hello: способности и параметры устройства. */
    data class Hello(
        val deviceId: String,
        val model: String,
        val os: String,
        val appVersion: String,
        val resolution: String,
        val manifestVersion: Int,
        val localIp: String?,
        val capabilities: List<String>,
        /** Версия протокола. */
        val protocol: Int = Protocol.VERSION,
        /** Дополнительные поля hello. */
        val extra: Map<String, Any?> = emptyMap(),
    ) : DeviceMessage()

    /** Периодический статус устройства. */
    data class Status(val fields: Map<String, Any?>) : DeviceMessage()

    /** ping-heartbeat. */
    object Ping : DeviceMessage()

    /**
     * Батч лога воспроизведения: [entries] — строки лога, [seq] — номер батча.
     */
    data class PlayLog(val seq: Long, val entries: List<String>) : DeviceMessage()

    /** Диагностический лог с уровнем [level]. */
    data class Log(val level: String, val message: String) : DeviceMessage()

    /** Синхронизация времени; [t0] — локальная метка времени отправки. */
    data class TimeSync(val t0: Long) : DeviceMessage()

    /**
     * Кадр снимка экрана. [width] x [height] — размер кадра, [dataBase64] — изображение в base64,
     * [view] — какой вид снят, [commandId] — команда, по которой снят кадр, если есть.
     */
    data class Screenshot(
        val commandId: String?,
        val mime: String,
        val width: Int,
        val height: Int,
        val dataBase64: String,
        val view: String? = null,
    ) : DeviceMessage()

    /** Итог команды с сервера. */
    data class CommandResult(
        val id: String,
        val ok: Boolean,
        val message: String = "",
        val data: Map<String, Any?>? = null,
    ) : DeviceMessage()
}
