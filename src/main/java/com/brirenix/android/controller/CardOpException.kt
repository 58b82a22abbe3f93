package com.brirenix.android.controller

/** Ошибка операции с картой. */
class CardOpException(message: String) : TaurusException(message)
