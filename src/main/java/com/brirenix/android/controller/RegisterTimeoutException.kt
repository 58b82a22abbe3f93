package com.brirenix.android.controller

/** Чтение регистра не дождалось ответа (таймаут). */
class RegisterTimeoutException(
    message: String = "нет ответа (таймаут)",
) : RegisterLinkException(message)
