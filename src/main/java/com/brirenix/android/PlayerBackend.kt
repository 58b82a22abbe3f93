/*
 * Serves the local API by reading state from the app object and turning it into maps or a
 * SetupInfo, or by passing a change on to the component that owns it. Rotation, viewport and
 * pitch-map setters store a local override and then ask the open screen to reload its layout. The
 * info methods recompute effective values through ScreenLayout.resolve on every read, so they
 * reflect the latest override. Returned maps keep insertion order and never hold null values:
 * optional keys are added only when present, and missing strings become empty.
 */
package com.brirenix.android

import com.brirenix.android.admin.DeviceOwner
import com.brirenix.android.cloud.BrightnessMode
import com.brirenix.android.cloud.CloudStateText
import com.brirenix.android.cloud.DisplayStatus
import com.brirenix.android.cloud.PairResult
import com.brirenix.android.cloud.PitchMap
import com.brirenix.android.cloud.PowerOffMode
import com.brirenix.android.cloud.StatusFields
import com.brirenix.android.cloud.ViewRect
import com.brirenix.android.core.Json
import com.brirenix.android.core.StatusJson
import com.brirenix.android.local.LocalBackend
import com.brirenix.android.local.SetupInfo

/** Локальный API (порт 8780) поверх облачного агента, локальных настроек и экрана. */
internal class PlayerBackend(private val app: BrireNixApp) : LocalBackend {
    override fun statusJson(): String = StatusJson.build(app.snapshot())

    override fun pingJson(): String = StatusJson.ping(app.deviceId, System.currentTimeMillis())

    override fun setServerUrl(url: String): Boolean = app.agent.setServerUrl(url)

    override fun pair(serverUrl: String?, code: String): PairResult = app.agent.pair(serverUrl, code)

    override fun unpair() {
        // Отвязка от локального сервера: следующий тик не подключает плеер к нему снова.
        if (app.localLink.pairedToLocal()) app.localLink.setOptOut(true)
        // The cloud agent is unpaired in both cases, whether or not the local opt-out was set
        // above.
        app.agent.unpair()
    }

    override fun isPaired(): Boolean = app.agent.isPaired

    /**
     * Takes the current wall-clock time on each call, so the text is rebuilt per request rather
     * than cached.
     */
    private fun stateText(): String =
        CloudStateText.describe(app.agent.status, app.agent.isPaired, app.agent.deviceName, System.currentTimeMillis())

    /**
     * The "state" value is the enum name in lower case. Device name and id fall back to empty
     * strings because API maps take no nulls.
     */
    override fun cloudInfo(): Map<String, Any> = linkedMapOf(
        "paired" to app.agent.isPaired,
        "server_url" to app.settings.serverUrl,
        "state" to app.agent.status.state.name.lowercase(),
        "state_text" to stateText(),
        "device_name" to app.agent.deviceName.orEmpty(),
        "device_id" to app.settings.cloudDeviceId.orEmpty(),
        "content" to app.agent.lastSyncMessage,
    )

    /**
     * One snapshot and one layout resolve are shared by all fields, so the values in a single
     * reply agree with each other.
     */
    override fun setupInfo(): SetupInfo {
        val s = app.snapshot()
        val layout = ScreenLayout.resolve(app)
        // Prefers the server already found and falls back to peekSameDevice. When both are null,
        // the two local-server fields below become empty strings.
        val local = app.localLink.found ?: app.localLink.peekSameDevice()
        // The model is trimmed, so an empty manufacturer with model "X1" gives "X1", not " X1".
        // Content state falls back from the last sync message to the applied manifest version,
        // then to "нет контента". Gateway peers drop null-valued entries first, which is why the
        // `!!` on the remaining values holds.
        return SetupInfo(
            appVersion = StatusFields.appVersion(s),
            deviceId = s.deviceId,
            model = "${s.manufacturer} ${s.model}".trim(),
            android = StatusFields.os(s),
            resolution = StatusFields.resolution(s),
            ips = StatusFields.localIps(s),
            serverUrl = app.settings.serverUrl,
            paired = app.agent.isPaired,
            deviceName = app.agent.deviceName,
            cloudState = stateText(),
            contentState = app.agent.lastSyncMessage.ifEmpty { app.sync.applied?.let { "манифест v${it.version}" } ?: "нет контента" },
            viewportLocal = app.viewport.getOverride()?.let { listOf(it.x, it.y, it.width, it.height) },
            viewportEffective = layout.viewport.let { "${it.rect.width}×${it.rect.height} @ ${it.rect.x},${it.rect.y} (${it.source.ru})" },
            controllerState = app.controllerState(),
            controllerPasswordDefault = app.controllerSettings.isDefault(),
            pitchMapLocal = app.pitchMap.getOverride()?.toJson(),
            pitchMapEffective = layout.pitchMap?.let { Json.encode(it.summary()) } ?: "нет",
            gatewayState = app.gateway?.let { "порт ${it.port}, очередь ${it.queue.size()}" } ?: "",
            gatewayPeers = app.gateway?.auth?.peersPublic().orEmpty().map { p -> p.filterValues { it != null }.mapValues { it.value!! } },
            edition = app.edition,
            rotationLocal = app.rotation.getOverride(),
            rotationEffective = "${layout.rotation.degrees}° (${layout.rotation.source.ru})",
            uiRotation = layout.ui.text,
            autostartState = app.front.hint() ?: "плеер на экране",
            homeSupported = app.edition.tvOverlay,
            homeEnabled = HomeAlias.isEnabled(app),
            localServer = local?.let { it.name.ifEmpty { it.url } } ?: "",
            localServerUrl = local?.url.orEmpty(),
            displayState = DisplayStatus.text(app.control.displayState()),
            brightnessMode = app.control.brightnessMode.wire,
            systemBrightnessAllowed = app.control.canWriteSystem(),
            powerOffMode = app.control.powerOffMode.wire,
        )
    }

    /**
     * Uses the same found-or-same-device lookup as setupInfo. With neither, the reply is only
     * found=false, and "version" is added only when known.
     */
    override fun localServerInfo(): Map<String, Any> {
        val f = app.localLink.found ?: app.localLink.peekSameDevice() ?: return linkedMapOf("found" to false)
        return linkedMapOf<String, Any>(
            "found" to true, "url" to f.url, "same_device" to f.sameDevice, "name" to f.name,
            "setup_done" to f.setupDone, "message" to app.localLink.lastMessage,
        ).apply { f.version?.let { put("version", it) } }
    }

    override fun pairLocal(): PairResult = app.localLink.pairNow()

    override fun localSetupCode(): String? = app.localLink.setupCodeNow()

    override fun displayInfo(): Map<String, Any> = app.control.displayStatus().nonNull()

    override fun setDisplay(brightnessMode: BrightnessMode?, powerOffMode: PowerOffMode?, openPermission: Boolean): String? =
        app.control.setDisplay(brightnessMode, powerOffMode, openPermission)

    /**
     * "effective" is always present; "local" appears only when a rotation override is stored.
     */
    override fun rotationInfo(): Map<String, Any> = linkedMapOf<String, Any>(
        "effective" to ScreenLayout.resolve(app).rotation.toMap(),
    ).apply { app.rotation.getOverride()?.let { put("local", it) } }

    /**
     * Returns the result of the store, but the layout reload runs whether or not the store
     * reported success.
     */
    override fun setLocalRotation(degrees: Int?): Boolean = app.rotation.set(degrees).also { relayout() }

    override fun viewportInfo(): Map<String, Any> = linkedMapOf<String, Any>(
        "effective" to ScreenLayout.resolve(app).viewport.toMap(),
    ).apply { app.viewport.getOverride()?.let { put("local", it.toMap()) } }

    /**
     * Always reports true; the stored value is whatever app.viewport.set accepts, and the screen
     * is re-laid out afterwards.
     */
    override fun setLocalViewport(rect: ViewRect?): Boolean {
        app.viewport.set(rect)
        relayout()
        return true
    }

    /**
     * With no resolved pitch map, "effective" is false instead of null, because the API maps
     * reject nulls.
     */
    override fun pitchMapInfo(): Map<String, Any> = linkedMapOf<String, Any>(
        "effective" to (ScreenLayout.resolve(app).pitchMap?.toMap()?.nonNull() ?: false),
    ).apply { app.pitchMap.getOverride()?.let { put("local", it.toMap().nonNull()) } }

    override fun setLocalPitchMap(map: PitchMap?): Boolean = app.pitchMap.set(map).also { relayout() }

    override fun setControllerPassword(password: String?): Boolean {
        app.controllerSettings.setPassword(password)
        return true
    }

    override fun ownerInfo(): Map<String, Any> = DeviceOwner.state(app).appFields()

    /**
     * A null flag leaves that setting untouched. Policies are applied and the screen refreshed
     * before reading ownerInfo, so the reply shows the state after the change.
     */
    override fun setOwnerOptions(kiosk: Boolean?, launcher: Boolean?): Map<String, Any> {
        kiosk?.let { app.ownerSettings.kiosk = it }
        launcher?.let { app.ownerSettings.launcher = it }
        DeviceOwner.applyPolicies(app)
        DeviceOwner.refreshScreen()
        return ownerInfo()
    }

    override fun homeInfo(): Map<String, Any> =
        app.front.input().let { linkedMapOf("enabled" to it.homeEnabled, "default" to it.defaultHome) }

    override fun setHomeEnabled(enabled: Boolean): Boolean {
        HomeAlias.set(app, enabled)
        return true
    }

    /**
     * Passes the current screen, through app.onScreen, to reloadLayout so stored overrides take
     * effect on it.
     */
    private fun relayout() {
        app.onScreen { it.reloadLayout() }
    }

    /** Карта без null-значений (их не принимает интерфейс API). */
    private fun Map<String, Any?>.nonNull(): Map<String, Any> =
        LinkedHashMap<String, Any>().also { out -> forEach { (k, v) -> if (v != null) out[k] = v } }
}
