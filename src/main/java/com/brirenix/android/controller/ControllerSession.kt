package com.brirenix.android.controller

/** Открытая сессия доступа к контроллеру. */
interface ControllerSession : TaurusRequester {
    /**
     * The address of this controller; callers pass it on as the host for FTP transfers.
     */
    val info: PlayerInfo

    /** Читалка регистров этой сессии. */
    fun registers(): RegisterReader?

    /** Закрывает сессию. */
    fun close()
}
