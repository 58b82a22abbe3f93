package com.brirenix.android.local

import com.brirenix.android.cloud.BrightnessMode
import com.brirenix.android.cloud.PairResult
import com.brirenix.android.cloud.PitchMap
import com.brirenix.android.cloud.PowerOffMode
import com.brirenix.android.cloud.ViewRect

/**
 * Что нужно локальному REST-API от остального приложения.
 */
interface LocalBackend {
    /** Сырой JSON состояния устройства. */
    fun statusJson(): String

    /** Задать адрес сервера. */
    fun setServerUrl(url: String): Boolean

    /** Привязка к серверу по коду. */
    fun pair(serverUrl: String?, code: String): PairResult

    /**
     * Has no default body, so every implementation must provide it.
     */
    fun unpair()

    /** Текущие сведения о настройке. */
    fun setupInfo(): SetupInfo

    /**
     * Defaults to reporting no local server found.
     */
    fun localServerInfo(): Map<String, Any> = linkedMapOf("found" to false)

    fun pitchMapInfo(): Map<String, Any> = emptyMap()

    fun viewportInfo(): Map<String, Any> = emptyMap()

    fun rotationInfo(): Map<String, Any> = emptyMap()

    fun homeInfo(): Map<String, Any> = emptyMap()

    /** Привязано ли устройство. */
    fun isPaired(): Boolean = setupInfo().paired

    /**
     * Returns raw JSON, like statusJson.
     */
    fun pingJson(): String

    /**
     * Has no default body, unlike most of the other info maps.
     */
    fun cloudInfo(): Map<String, Any>

    /** Сведения о режиме device owner. */
    fun ownerInfo(): Map<String, Any> = linkedMapOf("device_owner" to false)

    fun displayInfo(): Map<String, Any> = emptyMap()

    /**
     * Локальная привязка. По умолчанию локальный сервер не найден →
     * [PairResult.Failed] с кодом `not_found`.
     */
    fun pairLocal(): PairResult =
        PairResult.Failed(0, "not_found", "Локальный сервер не найден")

    /** Код для локальной привязки; null — кода нет. */
    fun localSetupCode(): String? = null

    /**
     * Defaults to false, meaning the operation is not supported.
     */
    fun setLocalPitchMap(map: PitchMap?): Boolean = false

    fun setLocalViewport(rect: ViewRect?): Boolean = false

    /**
     * A null value for degrees is passed through as is; what it means is left to the
     * implementation.
     */
    fun setLocalRotation(degrees: Int?): Boolean = false

    /** Установить локальный пароль контроллера. */
    fun setControllerPassword(password: String?): Boolean = false

    /**
     * Defaults to false, like the other setters.
     */
    fun setHomeEnabled(enabled: Boolean): Boolean = false

    /**
     * Применить настройки дисплея. Возвращает текст ошибки; по умолчанию операция
     * не поддерживается.
     */
    @Throws(InterruptedException::class)
    fun setDisplay(
        brightnessMode: BrightnessMode?,
        powerOffMode: PowerOffMode?,
        openPermission: Boolean,
    ): String? = "не поддерживается"

    /** Применить опции киоска и лаунчера; возвращает сведения о владельце. */
    fun setOwnerOptions(kiosk: Boolean?, launcher: Boolean?): Map<String, Any> = ownerInfo()
}
