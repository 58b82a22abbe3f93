package com.brirenix.android.cloud

import com.brirenix.android.admin.OwnerState
import com.brirenix.android.core.Edition

/**
 * Automatic app/device capability derivation: no manual config on the host, no tick-boxes.
 * The server reads these to decide which remote actions this device can execute.
 */
object AppCapabilities {
    /** "app_update": this device can download an update and install it into itself
     *  (a self-update). */
    const val APP_UPDATE = "app_update"

    /** "controller_brightness": a controller is present AND the edition has controller
     *  features. Only then does the remote brightness action apply to the controller;
     *  devices without a controller apply it to the window. Derived in [build]. */
    const val CONTROLLER_BRIGHTNESS = "controller_brightness"

    /** True for a capability owned by the controller layer (`controller_*` prefix, plus the
     *  gateway, pitch-map and receiving-cards capabilities). Stripped from the list on an
     *  edition without controller features, because advertising one makes the server enable
     *  a remote action the device cannot execute. */
    fun isControllerCapability(c: String): Boolean =
        c.startsWith("controller_") || c == "gateway" || c == "pitch_map" || c == "receiving_cards"

    /**
     * [androidReboot]: the device can reboot itself by regular means. [ownerReboot]: Device Owner
     * can call DevicePolicyManager.reboot, a separate, sharper gate. [controller]: the controller
     * snapshot (capabilities, canReboot, present), only queried on an edition with controller
     * features.
     *
     * Controller capabilities are emitted only on an edition with controller features.
     * Otherwise the whole controller namespace ([isControllerCapability]) is omitted, not just
     * downgraded: the server keys remote actions on capability presence, so advertising one
     * makes the server enable the action and the device then fail it.
     */
    fun build(
        edition: Edition,
        androidReboot: Boolean,
        ownerReboot: Boolean = false,
        controller: () -> ControllerCaps,
    ): List<String> {
        // Without controller features the controller lambda is never invoked; an empty
        // ControllerCaps stands in, so canReboot and present are false.
        val caps = if (edition.controllerFeatures) controller() else ControllerCaps()
        val list = mutableListOf("screenshot", "brightness", "volume", "screen_power")
        // Any of the three reboot paths is enough for the generic reboot action, including a
        // controller that can reboot.
        if (androidReboot || ownerReboot || caps.canReboot) list.add("reboot_device")
        if (ownerReboot) list.add(OwnerState.CAP_DEVICE_REBOOT) // the sharp, Device Owner reboot
        list.addAll(Protocol.V2_CAPABILITIES)
        list.addAll(Protocol.V3_CAPABILITIES)
        list.addAll(Protocol.V4_CAPABILITIES)
        // pitch-map controller remap is a controller layer, so the pitch-map capabilities
        // are advertised only on an edition with controller features.
        if (edition.controllerFeatures) list.addAll(Protocol.PITCH_MAP_CAPABILITIES)
        // stream_sync is advertised on every edition.
        list.addAll(Protocol.STREAM_SYNC_CAPABILITIES)
        list.addAll(Protocol.DESK_CAPABILITIES)
        // Display-config controls, advertised on every edition.
        list.addAll(Protocol.DISPLAY_CAPABILITIES)
        list.add(APP_UPDATE)
        // Controller-reported capabilities may fall in the controller namespace; on an edition
        // without controller features the final filter drops them.
        list.addAll(caps.capabilities) // capabilities reported by the controller itself
        if (caps.canReboot) list.add("controller_reboot")
        // Only the presence of a controller adds the gateway and controller brightness entries,
        // not its reported capabilities.
        if (caps.present) list.add("gateway")
        if (caps.present) list.add(CONTROLLER_BRIGHTNESS)
        // The filter runs after every add, so nothing in the controller namespace survives on such
        // an edition, whatever source added it.
        return if (edition.controllerFeatures) list
        else list.filterNot(::isControllerCapability)
    }
}
