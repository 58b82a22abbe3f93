/*
 * Routes cloud commands the bridge recognises to ControllerBridge.execute, passing the command id
 * as requestId so a repeated card-write command gets its stored outcome; the result carries the
 * same id.
 */
package com.brirenix.android.controller

import com.brirenix.android.cloud.AsyncCommandHandler
import com.brirenix.android.cloud.DeviceMessage
import com.brirenix.android.cloud.ServerMessage

/** Команды облака `controller_*` через [ControllerBridge]; id команды служит requestId. */
class BridgeCommandHandler(private val bridge: ControllerBridge) : AsyncCommandHandler {
    override fun handles(command: String): Boolean = bridge.handles(command)

    override fun execute(command: ServerMessage.Command): DeviceMessage.CommandResult {
        val o = bridge.execute(command.command, command.args, command.id)
        return DeviceMessage.CommandResult(command.id, o.ok, o.message, o.data)
    }
}
