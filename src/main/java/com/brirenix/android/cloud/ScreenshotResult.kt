package com.brirenix.android.cloud

/**
 * Результат выполнения команды `screenshot`. [Ok] несёт байты кадра, MIME-тип,
 * размеры и необязательную метку режима [view]; [Failed] — читаемое сообщение.
 */
sealed class ScreenshotResult {
    /**
     * Because this data class holds a ByteArray, its equals and hashCode compare the array by
     * reference, not by content.
     */
    data class Ok(val bytes: ByteArray, val mime: String, val width: Int, val height: Int, val view: String? = null) :
        ScreenshotResult()
    data class Failed(val message: String) : ScreenshotResult()
}
