/*
 * Adapts the controller bridge to the brightness port. Availability depends only on whether a
 * controller is detected, reading takes the numeric brightness from a successful controller_read,
 * and writing always sends confirm so the bridge's write check passes.
 */
package com.brirenix.android.controller

import com.brirenix.android.cloud.ControlResult
import com.brirenix.android.cloud.ControllerBrightnessPort

/** Яркость контроллера через [ControllerBridge]: чтение 24/1/5, запись 24/1/4. */
class BridgeBrightnessPort(private val bridge: ControllerBridge) : ControllerBrightnessPort {
    override fun unavailableReason(): String? = if (bridge.identity() == null) ControllerTexts.NOT_FOUND else null

    /**
     * A failed read, a missing key or a non-numeric value all give null rather than an error.
     */
    override fun current(): Double? =
        (bridge.execute("controller_read", mapOf("what" to "brightness"), null)
            .takeIf { it.ok }?.data?.get("brightness") as? Number)?.toDouble()

    override fun write(percent: Int): ControlResult {
        val o = bridge.execute("controller_set_brightness", mapOf("value" to percent, "confirm" to true), null)
        return ControlResult(o.ok, o.message, o.data)
    }
}
