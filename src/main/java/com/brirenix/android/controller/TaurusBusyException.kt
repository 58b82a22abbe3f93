package com.brirenix.android.controller

/** Контроллер занят другим клиентом: вход отклонён с `validation: true`. */
class TaurusBusyException(message: String = ControllerTexts.BUSY) : TaurusException(message)
