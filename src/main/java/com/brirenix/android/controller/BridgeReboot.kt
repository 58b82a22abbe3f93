/*
 * Exposes the bridge's reboot support: availability needs a reboot request and a detected
 * controller.
 */
package com.brirenix.android.controller

import com.brirenix.android.cloud.ControllerReboot
import com.brirenix.android.cloud.PreparedReboot

/** Перезагрузка контроллера для команд облака через [ControllerBridge]. */
class BridgeReboot(private val bridge: ControllerBridge) : ControllerReboot {
    override fun available(): Boolean = bridge.canReboot

    override fun prepare(): PreparedReboot = bridge.prepareReboot()
}
