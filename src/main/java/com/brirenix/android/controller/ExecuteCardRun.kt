/*
 * Runs one card operation on an open controller session, first setting the shared opened flag. It
 * either applies an rcfg or updates firmware through the bridge's card operations, using the
 * session address, FTP port, data and targets. A CardOpException becomes a failed outcome flagged
 * not_started.
 */
package com.brirenix.android.controller

import java.util.concurrent.atomic.AtomicBoolean

internal class ExecuteCardRun(
    private val opened: AtomicBoolean,
    private val command: String,
    private val bridge: ControllerBridge,
    private val ftpPort: Int,
    private val data: ByteArray,
    private val targets: List<Pair<Int, Int>>?,
) : (ControllerSession) -> ControllerOutcome {
    override fun invoke(s: ControllerSession): ControllerOutcome {
        // Сессия открыта: отмечаем это для вызывающего кода
        opened.set(true)
        val outcome = try {
            // Any command other than controller_apply_rcfg falls through to a firmware update.
            if (command == "controller_apply_rcfg") {
                bridge.cardOps.applyRcfg(
                    s, s.info.address, ftpPort, data, targets,
                )
            } else {
                bridge.cardOps.updateFirmware(
                    s, s.info.address, ftpPort, data, targets,
                )
            }
        } catch (e: CardOpException) {
            ControllerOutcome(
                false,
                e.message ?: "отказ",
                linkedMapOf("not_started" to true),
            )
        }
        // Runs whether the operation succeeded or failed.
        bridge.sizeCache.clear()
        // Перечитать состояние после операции; сбой чтения игнорируется
        runCatching { bridge.collect(s) }
        return outcome
    }
}
