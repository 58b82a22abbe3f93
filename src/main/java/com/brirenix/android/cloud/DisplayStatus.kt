package com.brirenix.android.cloud

import java.util.TimeZone

/**
 * Pure mapping of display state and schedules into status field maps. Every moment is injected,
 * so nothing here reads the clock itself.
 */
object DisplayStatus {

    /**
     * Integer division splits minutes of day into hours and minutes, e.g. 485 gives "08:05";
     * values of 1440 or more print an hour of 24 or above.
     */
    fun hhmm(minute: Int): String = "%02d:%02d".format(minute / 60, minute % 60)

    /// A brightness/volume schedule: how many points exist, which is active right now, and the next switch.
    fun points(
        entries: List<BrightnessEntry>,
        m: LocalMoment,
    ): Map<String, Any?> {
        // Sorting by minute is required both for the selection below and for the wrap-around
        // lookup of the next point; an empty list yields zero points and null fields.
        val sorted = entries.sortedBy { it.minute }
        val active = BrightnessSchedule.select(sorted, m)
        // When no point lies later today, the next switch wraps to the earliest point, which is
        // tomorrow's first change.
        val next = sorted.firstOrNull { it.minute > m.minuteOfDay } ?: sorted.firstOrNull()
        return linkedMapOf(
            "points" to sorted.size,
            "active" to active?.value,
            "since" to active?.let { hhmm(it.minute) },
            // Only worth reporting when something actually changes across the day.
            "next" to next?.takeIf { sorted.size > 1 || it != active }?.let {
                linkedMapOf<String, Any?>("time" to hhmm(it.minute), "value" to it.value)
            },
        )
    }

    /**
     * Schedule summary: the timezone the local moments are interpreted in, the brightness and
     * volume points, and the power schedule's verdict ("off right now") with its next transition
     * instant, which the caller supplies.
     */
    fun schedules(
        config: PlayerConfig,
        m: LocalMoment,
        offMode: PowerOffMode,
        nextPowerChangeMs: Long?,
    ): Map<String, Any?> =
        linkedMapOf(
            "timezone" to (config.timezone ?: TimeZone.getDefault().id),
            "brightness" to points(config.brightnessSchedule, m),
            "volume" to points(config.volumeSchedule, m),
            "power" to linkedMapOf<String, Any?>(
                "windows" to config.powerSchedule.size,
                "off_now" to PowerSchedule.isOff(config.powerSchedule, m),
                "next_change" to nextPowerChangeMs?.let { StatusFields.isoUtc(it) },
                "off_mode" to offMode.wire,
            ),
        )

    /** The display field map, with the given schedule summary embedded. */
    fun field(
        s: DisplayState,
        schedules: Map<String, Any?>,
    ): Map<String, Any?> {
        // The reported mode is the one that can actually apply given permission and controller
        // health, so it may differ from the requested mode sent alongside.
        val effectiveMode = BrightnessMode.effective(s.requestedMode, s.canWriteSystem, s.controllerOk)
        return linkedMapOf(
            "brightness" to s.brightness,
            "brightness_mode" to effectiveMode.wire,
            "brightness_mode_requested" to s.requestedMode.wire,
            "system_brightness_allowed" to s.canWriteSystem,
        )
            .apply {
                // Controller fields appear only when the feature is present, so consumers must
                // treat these keys as optional.
                if (s.controllerFeatures) {
                    put("controller_brightness", s.controllerBrightness)
                    put("window_brightness", s.windowBrightness)
                    put("controller_brightness_available", s.controllerOk)
                    put("controller_brightness_reason", s.controllerReason)
                }
            } + linkedMapOf(
                "volume" to s.volume,
                "muted" to s.muted,
                "volume_fixed" to s.volumeFixed,
                "screen_on" to s.screenOn,
                "power_off_mode" to s.powerOffMode.wire,
                "reboot" to linkedMapOf<String, Any?>("app" to true, "device" to s.rebootDevice),
                "schedules" to schedules,
                "rs232" to s.rs232.toMap(),
            )
    }

    fun text(s: DisplayState): String {
        val effectiveMode = BrightnessMode.effective(s.requestedMode, s.canWriteSystem, s.controllerOk)
        // Null brightness means no explicit level is set, so the text falls back to the system
        // value.
        val b = s.brightness?.let { "$it%" } ?: "системная"
        val v = when {
            s.volumeFixed -> "фиксирована системой"
            s.volume == null -> "нет данных"
            else -> "${s.volume}%" + if (s.muted == true) " (без звука)" else ""
        }
        // The device name is appended only when known; otherwise the line ends after the
        // transport.
        val rs = if (s.rs232.available)
            "RS‑232 через ПК" + s.rs232.deviceName?.let { " «$it»" }.orEmpty()
        else "RS‑232: нет"
        return "яркость $b (${effectiveMode.ru}), громкость $v, экран ${if (s.screenOn) "вкл" else "выкл"}; $rs"
    }
}
