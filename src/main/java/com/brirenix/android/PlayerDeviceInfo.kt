/*
 * Builds the hello message and the status map for this device, both starting from the same app
 * snapshot. hello combines the snapshot, the manifest version and the capabilities, and adds a
 * gateway entry when a gateway exists. statusFields starts from the base status map and appends
 * optional sections in a fixed order. One SystemSensors instance is reused for every temperature
 * read.
 */
package com.brirenix.android

import com.brirenix.android.cloud.AppCapabilities
import com.brirenix.android.cloud.ControllerCaps
import com.brirenix.android.cloud.DeviceInfoProvider
import com.brirenix.android.cloud.DeviceMessage
import com.brirenix.android.cloud.PlayerFront
import com.brirenix.android.cloud.StatusFields
import com.brirenix.android.cloud.SyncState
import com.brirenix.android.core.SystemSensors

/**
 * Поля `hello` и `status` этого устройства: снимок [DeviceSnapshot], способности
 * [AppCapabilities], выход экрана и дополнительные разделы (шлюз, дисплей, передний план,
 * синхронизация, хранилище).
 */
internal class PlayerDeviceInfo(private val app: BrireNixApp) : DeviceInfoProvider {
    private val sensors = SystemSensors()

    override fun hello(manifestVersion: Int): DeviceMessage.Hello {
        // Controller capabilities are passed as a lambda that falls back to a default
        // ControllerCaps when app.controllerCaps is null.
        val caps = AppCapabilities.build(app.edition, false, app.control.canRebootDevice()) {
            app.controllerCaps?.invoke() ?: ControllerCaps()
        }
        val hello = StatusFields.hello(app.snapshot(), manifestVersion, caps)
        // With a gateway, the result is a copy whose extra map holds only the gateway entry.
        // Without one, the hello is returned unchanged.
        return app.gateway?.let { hello.copy(extra = linkedMapOf("gateway" to it.helloField())) } ?: hello
    }

    override fun statusFields(): Map<String, Any?> {
        // The display state is read once and passed to both outputState and displayStatus, so both
        // sections describe the same reading.
        val display = app.control.displayState()
        // The base map is copied into a LinkedHashMap so that the sections added below keep their
        // insertion order after the base fields.
        return LinkedHashMap(StatusFields.status(app.snapshot(), app.control.outputState(display), sensors.read().tempC)).apply {
            app.gateway?.let { put("gateway", it.statusField()) }
            // This entry is added only after a controller poll has happened. Its value is whatever
            // the poll holds under "cards", which can be null.
            app.controllerPoll?.let { put("receiving_cards", it["cards"]) }
            put("display", app.control.displayStatus(display))
            putAll(PlayerFront.field(app.front.input()))
            SyncState.statusField(app.sync.applied?.config?.sync, app.agent.timeSync)?.let { put("sync", it) }
            app.storage.decision?.let { put("storage", it.toMap()) }
            put("app_update", app.updateState.current.toMap())
        }
    }
}
