/*
 * Wraps a reboot trigger with logging. On success it logs an info line with the player's serial.
 * On failure it logs an error with the exception's message, or its class name when there is no
 * message, and rethrows the exception.
 */
package com.brirenix.android.controller

internal class RebootRun(
    private val fire: () -> Unit,
    private val bridge: ControllerBridge,
    private val player: PlayerInfo,
) : () -> Unit {
    override fun invoke() {
        try {
            fire()
            bridge.log(
                "info",
                "контроллер ${player.sn}: перезагрузка принята " +
                    "контроллером",
            )
        } catch (e: Exception) {
            bridge.log(
                "error",
                "контроллер ${player.sn}: перезагрузка " +
                    "не удалась: ${e.message ?: e::class.java.simpleName}",
            )
            throw e
        }
    }
}
