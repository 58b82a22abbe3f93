package com.brirenix.android.cloud

/**
 * Хуки управления устройством, вызываемые ядром [CloudClient] из команд облака.
 * Неподдерживаемые команды по умолчанию возвращают [UNSUPPORTED], а не кидают.
 */
interface DeviceControl {
    /** Ручной звук на устройстве. */
    fun playSound(spec: SoundSpec): ControlResult = UNSUPPORTED

    /** Изменение настроек бегущей строки. */
    fun setTicker(patch: Map<String, Any?>): ControlResult = UNSUPPORTED

    /** Показ/очистка сообщения на экране. */
    fun showMessage(message: MessageSpec): ControlResult = UNSUPPORTED
    /**
     * Like showMessage, this defaults to UNSUPPORTED, so a provider that overrides only one of the
     * pair still answers the other without throwing.
     */
    fun clearMessage(): ControlResult = UNSUPPORTED

    /** Воспроизвести указанный пункт. */
    @Throws(InterruptedException::class)
    fun playItem(itemId: String): ControlResult = UNSUPPORTED

    /** Управление воспроизведением. */
    @Throws(InterruptedException::class)
    fun playback(action: PlaybackAction): ControlResult = UNSUPPORTED

    /** Включение/выключение звука устройства. */
    fun setMute(muted: Boolean): ControlResult = UNSUPPORTED

    /** Выключение/включение экрана (true = вкл). */
    fun setScreenOn(on: Boolean): ControlResult

    /** Задать громкость в процентах. */
    fun setVolume(percent: Int): ControlResult

    /**
     * Задать яркость в процентах с режимом [mode]. По умолчанию без режима делегирует в
     * [setBrightness] без режима, а с режимом возвращает ошибку.
     */
    fun setBrightness(percent: Int, mode: BrightnessMode?): ControlResult =
        if (mode == null) setBrightness(percent)
        else ControlResult(false, "режим яркости не поддерживается")

    /** Задать яркость в процентах. */
    fun setBrightness(percent: Int): ControlResult

    /** Мягкий reboot приложения. */
    fun rebootApp()

    /** Полный reboot устройства. */
    fun rebootDevice()

    /** true, если этот провайдер умеет делать полный reboot устройства. */
    fun canRebootDevice(): Boolean

    /**
     * Скриншот экрана. [maxBytes] — лимит размера в байтах. [view] — какой вид снимать;
     * перегрузка по умолчанию его игнорирует и зовёт [screenshot] без вида.
     */
    @Throws(InterruptedException::class)
    fun screenshot(maxBytes: Int): ScreenshotResult

    /**
     * The default ignores view and delegates to the one-argument overload, so a caller asking for
     * a particular view gets the default capture unless an implementation overrides this overload.
     */
    @Throws(InterruptedException::class)
    fun screenshot(maxBytes: Int, view: String?): ScreenshotResult = screenshot(maxBytes)

    /** Сводка состояния плеера; null, если реализация её не даёт. */
    fun displayStatus(): Map<String, Any?>? = null

    companion object {
        /**
         * One shared result, with ok false, is returned by every default hook. Callers can tell an
         * unimplemented command from a real failure only by its message, so implementations should
         * not reuse this text for their own errors.
         */
        val UNSUPPORTED = ControlResult(false, "unsupported command")
    }
}
