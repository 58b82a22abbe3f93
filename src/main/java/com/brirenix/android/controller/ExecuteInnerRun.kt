/*
 * Dispatches a non-card command on an open session. controller_read needs what and
 * controller_set_brightness needs value, and either call throws if that value is null. Every other
 * command writes the topology map taken from args.
 */
package com.brirenix.android.controller

internal class ExecuteInnerRun(
    private val command: String,
    private val bridge: ControllerBridge,
    private val what: String?,
    private val value: Int?,
    private val player: PlayerInfo,
    private val args: Map<String, Any?>,
) : (ControllerSession) -> ControllerOutcome {
    override fun invoke(s: ControllerSession): ControllerOutcome = when (command) {
        "controller_read" -> bridge.read(s, what!!)
        "controller_set_brightness" -> bridge.setBrightness(s, value!!)
        else -> bridge.writeTopology(s, player, JsonValues.map(args["topology"]))
    }
}
