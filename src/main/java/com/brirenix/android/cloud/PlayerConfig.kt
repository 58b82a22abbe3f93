package com.brirenix.android.cloud

/**
 * Parsed device config. Unknown keys are ignored; malformed values are
 * reported as warnings and skipped, so one bad field never wipes the whole
 * config.
 */
data class PlayerConfig(
    /** Time zone name, or null → device time zone. */
    val timezone: String? = null,
    /** Device master volume 0..100, or null. */
    val volume: Int? = null,
    val ticker: TickerConfig? = null,
    val brightnessSchedule: List<BrightnessEntry> = emptyList(),
    /** Windows (days, off_from..off_to) when the screen powers off. */
    val powerSchedule: List<TimeWindow> = emptyList(),
    /** layout.rotation: 0 / 90 / 180 / 270 (degrees). */
    val rotation: Int = 0,
    /** Display viewport, or null. */
    val viewport: ViewRect? = null,
    /** Pop settings; disabled by default. */
    val pop: PopConfig = PopConfig.DISABLED,
    /** Controller poll settings. */
    val controller: ControllerPollConfig = ControllerPollConfig.DEFAULT,
    /** Pitch map override, or null. */
    val pitchMap: PitchMap? = null,
    /** Sync settings, or null. */
    val sync: SyncConfig? = null,
    /** UI rotation from `ui_rotation`; null when absent, 0 when unsupported. */
    val uiRotation: Int? = null,
    /** Volume-by-time checkpoints. */
    val volumeSchedule: List<BrightnessEntry> = emptyList(),
    /** Read from the `display` section. */
    val rs232: Rs232Info = Rs232Info.NONE,
    val powerOffMode: PowerOffMode? = null,
    val standby: StandbyInfo? = null,
) {
    companion object {
        val DEFAULT = PlayerConfig()

        /**
         * Lenient parse of the config map. Accepted keys: timezone, volume,
         * ticker, brightness_schedule[{time,value}], power_schedule[
         * {days,off_from,off_to}], layout.rotation, viewport, pop, controller,
         * pitch_map, sync, ui_rotation, volume_schedule, display, standby.
         * Unknown keys are ignored.
         */
        fun fromMap(o: Map<String, Any?>, warnings: MutableList<String>): PlayerConfig {
            // A blank or whitespace-only timezone counts as absent and gives no warning. Only a
            // non-empty unknown name is warned about before falling back to the device zone.
            val tzRaw = o["timezone"]?.toString()?.trim()?.takeIf { it.isNotEmpty() }
            val timezone = tzRaw?.takeIf {
                val ok = LocalClock.isKnownZone(it)
                if (!ok) warnings += "timezone: unknown '$it', device time zone used"
                ok
            }
            // A present but non-integer or out-of-range volume, such as 150, gives null plus a
            // warning. An absent key gives null silently.
            val volume = o["volume"]?.let { v ->
                (v.asIntOrNull()?.takeIf { it in 0..100 }).also {
                    if (it == null) warnings += "volume: bad value '$v'"
                }
            }
            // A ticker that is not a map is ignored without a warning.
            val ticker = (o["ticker"] as? Map<String, Any?>)
                ?.let { TickerConfig.fromMap(it, TickerConfig.DEFAULT, warnings) }

            // This parser is shared by brightness_schedule and volume_schedule. The key is
            // included in the warning text so the two can be told apart.
            fun parsePoints(key: String): List<BrightnessEntry> =
                (o[key] as? List<*>)?.mapNotNull { raw ->
                    val e = raw as? Map<String, Any?> ?: return@mapNotNull null
                    // A time of 24:00 or later (minute 1440 and up) is dropped. Each entry needs
                    // both a valid time and a value in 0..100; otherwise the whole entry is
                    // skipped with a warning.
                    val minute = LocalClock.parseHhMm(e["time"]?.toString())
                        ?.takeIf { it < 24 * 60 }
                    val value = e["value"].asIntOrNull()?.takeIf { it in 0..100 }
                    if (minute == null || value == null) {
                        warnings += "$key: bad entry $e"
                        null
                    } else BrightnessEntry(minute, value)
                } ?: emptyList()

            val brightness = parsePoints("brightness_schedule")
            val volumeSchedule = parsePoints("volume_schedule")

            // Unlike the points lists, off_from and off_to have no upper-bound check, and from may
            // exceed to (for example 22:00..06:00). Non-map entries are dropped without a warning.
            val powerSchedule = (o["power_schedule"] as? List<*>)?.mapNotNull { raw ->
                val e = raw as? Map<String, Any?> ?: return@mapNotNull null
                val from = LocalClock.parseHhMm(e["off_from"]?.toString())
                val to = LocalClock.parseHhMm(e["off_to"]?.toString())
                if (from == null || to == null) {
                    warnings += "power_schedule: bad entry $e"
                    null
                } else TimeWindow(TimeWindow.parseDays(e["days"]), from, to)
            } ?: emptyList()

            val layout = o["layout"] as? Map<String, Any?>
            // An out-of-range rotation such as 45 gets a warning and then falls back to 0. A
            // missing or non-integer value falls back to 0 silently.
            val rotation = layout?.get("rotation").asIntOrNull()?.also {
                if (it !in listOf(0, 90, 180, 270)) warnings += "layout.rotation: unsupported $it"
            }?.takeIf { it in listOf(0, 90, 180, 270) } ?: 0

            val viewport = ViewRect.fromMap(o["viewport"], warnings)
            val pop = PopConfig.fromMap(o["pop"], warnings)
            val controller = ControllerPollConfig.fromMap(o["controller"], warnings)
            val pitchMap = PitchMap.fromMap(o["pitch_map"], warnings)
            val sync = SyncConfig.fromMap(o["sync"], warnings)
            // Unsupported value → fall back to 0, same lenience as layout.rotation.
            val uiRotation = o["ui_rotation"]?.let { v ->
                RotationResolver.parse(v) ?: 0.also {
                    warnings += "ui_rotation: unsupported '$v', 0 used"
                }
            }

            // The display section is read twice, once for rs232 and once for the power-off mode.
            // Only the power-off mode parse reports warnings.
            return PlayerConfig(
                timezone = timezone,
                volume = volume,
                ticker = ticker,
                brightnessSchedule = brightness,
                powerSchedule = powerSchedule,
                rotation = rotation,
                viewport = viewport,
                pop = pop,
                controller = controller,
                pitchMap = pitchMap,
                sync = sync,
                uiRotation = uiRotation,
                volumeSchedule = volumeSchedule,
                rs232 = Rs232Info.fromManifest(o["display"]),
                powerOffMode = ManifestPowerOffMode.fromManifest(o["display"], warnings),
                standby = StandbyInfo.fromManifest(o),
            )
        }
    }
}
