package com.brirenix.android.controller

import com.brirenix.android.cloud.ControllerCaps

/** Возможности контроллера для `AppCapabilities.build`: команды моста и `receiving_cards`, если он найден. */
class BridgeControllerCaps(private val bridge: ControllerBridge) : () -> ControllerCaps {
    override fun invoke(): ControllerCaps {
        val present = bridge.identity() != null
        val caps = if (present) ControllerBridge.COMMANDS.toList() + "receiving_cards" else emptyList()
        return ControllerCaps(caps, bridge.canReboot, present)
    }
}
