package com.brirenix.android.controller

/**
 * Перезагрузка через терминальную службу контроллера: вход (только 127.0.0.1) — при подготовке,
 * сама перезагрузка — при вызове результата.
 */
class TaurusRebootTerminal(
    private val port: Int = TaurusTerminalApi.PORT,
    private val clientName: String = "BrireNix Android",
) : TaurusRebootRequest {
    override fun prepare(info: PlayerInfo, password: String): () -> Unit {
        val (api, token) = TaurusTerminalApi.loginLocal(info.sn, password, TaurusRebootEmptyList(), clientName, port)
        return TaurusRebootTerminalReboot(api, token)::invoke
    }
}
