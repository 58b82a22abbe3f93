package com.brirenix.android.controller

/** Любая ошибка чтения регистра (сеть, транспорт, протокол). */
open class RegisterException(message: String) : Exception(message)
