package com.brirenix.android.controller

/** Перезагрузка через терминальный API по токену. */
internal class TaurusRebootTerminalReboot(
    private val api: TaurusTerminalApi,
    private val token: String,
) {
    operator fun invoke() {
        rebootNow()
    }

    private fun rebootNow() {
        api.reboot(token)
    }
}
