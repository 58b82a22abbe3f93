/*
 * Adapts a ControllerBridge to the GatewayBackend interface and reports at most one controller.
 * Operations go straight to the bridge, except reboot operations. A reboot needs explicit
 * confirmation and is prepared through the bridge. The reboot itself is returned as a deferred
 * action instead of running inline.
 */
package com.brirenix.android.gateway

import com.brirenix.android.controller.ControllerBridge

/** Бэкенд шлюза поверх моста к контроллеру NovaStar. */
class BridgeGatewayBackend(
    private val bridge: ControllerBridge,
    private val deviceIdFn: () -> String,
    // Внешний ID устройства; пустой или null не публикуется.
    private val cloudIdFn: () -> String? = { null }
) : GatewayBackend {

    override fun deviceId(): String = deviceIdFn()

    // Yields an empty list when cloudIdFn returns null or blank, otherwise exactly one alias.
    override fun deviceAliases(): List<String> =
        listOfNotNull(cloudIdFn().takeUnless { it.isNullOrBlank() })

    // An unknown bridge identity (null) means no controllers are listed.
    override fun controllers(): List<GwController> =
        bridge.identity()?.let { (sn, model) -> listOf(GwController(sn, model)) }
            ?: emptyList()

    // A reboot op counts as supported when the bridge can reboot, even if handles() rejects it.
    override fun supports(op: String): Boolean =
        bridge.handles(op) || (op in Gateway.REBOOT_OPS && bridge.canReboot)

    override fun execute(op: String, args: Map<String, Any?>, requestId: String?): GwOutcome {
        if (op in Gateway.REBOOT_OPS) {
            // Only the Boolean true passes, so a missing key or the string "true" is refused.
            if (args["confirm"] != true)
                return GwOutcome(false, "нужно подтверждение: confirm: true")
            val plan = bridge.prepareReboot()
            if (plan.error != null) {
                return GwOutcome(false, "перезагрузка контроллера: ${plan.error}")
            }
            val msg = "перезагрузка контроллера NovaStar" +
                (if (plan.message.isNotEmpty()) " (${plan.message})" else "")
            // Перезагрузка запускается после ответа клиенту.
            return GwOutcome(true, msg, after = plan.fire)
        }
        // Non-reboot ops pass through, keeping the bridge's ok flag, message and data.
        val result = bridge.execute(op, args, requestId)
        return GwOutcome(result.ok, result.message, result.data)
    }
}
