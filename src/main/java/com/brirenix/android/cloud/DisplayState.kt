/*
 * Immutable snapshot of display and sound state: brightness and its requested mode, system-write
 * permission, volume and mute, screen power, power-off mode, reboot flag, RS-232 info and
 * controller status.
 */
package com.brirenix.android.cloud

/**
 * The five controller fields default to false or null, so a state can be built without any
 * controller data.
 */
data class DisplayState(
    val brightness: Int?,
    val requestedMode: BrightnessMode,
    val canWriteSystem: Boolean,
    val volume: Int?,
    val muted: Boolean?,
    val volumeFixed: Boolean,
    val screenOn: Boolean,
    val powerOffMode: PowerOffMode,
    val rebootDevice: Boolean,
    val rs232: Rs232Info,
    // Состояние контроллера.
    val controllerOk: Boolean = false,
    val controllerBrightness: Int? = null,
    val windowBrightness: Int? = null,
    val controllerReason: String? = null,    // почему контроллер недоступен
    val controllerFeatures: Boolean = false,
)
