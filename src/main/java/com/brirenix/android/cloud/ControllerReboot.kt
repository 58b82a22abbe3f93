package com.brirenix.android.cloud

/**
 * Перезапуск контроллера: проверка доступности и подготовка.
 */
interface ControllerReboot {
    /**
     * This should be checked before prepare() is called.
     */
    fun available(): Boolean

    /** Подготавливает перезапуск контроллера. */
    fun prepare(): PreparedReboot
}
