package com.brirenix.android.cloud

/**
 * Реализация специфична для приложения, поэтому инжектится в [CloudClient].
 */
interface DeviceInfoProvider {
    /** Сообщение `hello` (способности, версия, разрешение и т.п.). */
    fun hello(manifestVersion: Int): DeviceMessage.Hello

    /** Периодические поля статуса. */
    fun statusFields(): Map<String, Any?>
}
