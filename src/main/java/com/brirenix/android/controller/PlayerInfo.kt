package com.brirenix.android.controller

/**
 * Найденный плеер: сетевые данные (address/sn/tcpPort) и сведения о железе.
 * `raw` — все исходные поля как есть.
 */
data class PlayerInfo(
    val address: String,
    val sn: String,
    val tcpPort: Int,
    val privacy: Boolean,
    val product: String = "",
    val alias: String = "",
    val width: Int = 0,
    val height: Int = 0,
    val raw: Map<String, Any?> = emptyMap(),
) {
    /**
     * Версия прошивки/ПО: первое непустое значение из известных ключей [raw],
     * иначе `null`.
     */
    val firmware: String?
        get() = listOf("firmwareVersion", "softwareVersion", "version", "appVersion", "osVersion")
            .firstNotNullOfOrNull { raw[it]?.toString()?.takeIf(String::isNotBlank) }
}
