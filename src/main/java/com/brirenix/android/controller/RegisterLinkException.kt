package com.brirenix.android.controller

/**
 * Транспортная ошибка чтения регистра — канал до платы потерян.
 * Отдельный подтип [RegisterException], чтобы вызывающий мог отличить её
 * (`catch (RegisterLinkException)`) от логического отказа при живом канале,
 * который остаётся простым [RegisterException].
 */
open class RegisterLinkException(message: String) : RegisterException(message)
