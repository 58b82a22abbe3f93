package com.brirenix.android.controller

/**
 * Любой сбой протокола контроллера: нет связи, таймаут, рассинхронизация потока, ответ не JSON,
 * неверный пароль, отказ терминального API. Не IOException: вызывающие отличают его от сетевой
 * ошибки; сетевая причина, если была, лежит в [cause].
 */
open class TaurusException(message: String, cause: Throwable? = null) : Exception(message, cause)
