/*
 * Holds a snapshot of the device's setup and status as one immutable record. Several settings
 * appear as a pair: a nullable local value next to a string effective value.
 */
package com.brirenix.android.local

import com.brirenix.android.core.Edition

/**
 * Only the first eleven properties have no default, so every caller must supply them. Later ones
 * fall back to null, empty strings, preset booleans or fixed mode strings when left out, and the
 * data class supplies copy and equality.
 */
data class SetupInfo(
    val appVersion: String,
    val deviceId: String,
    val model: String,
    val android: String,
    val resolution: String,
    val ips: List<String>,
    val serverUrl: String,
    val paired: Boolean,
    val deviceName: String?,
    val cloudState: String,
    val contentState: String,
    val viewportLocal: List<Int>? = null,
    val viewportEffective: String = "",
    val controllerState: String = "",
    val controllerPasswordDefault: Boolean = true,
    val pitchMapLocal: String? = null,
    val pitchMapEffective: String = "",
    val gatewayState: String = "",
    val gatewayPeers: List<Map<String, Any>> = emptyList(),
    val edition: Edition = Edition.LED,
    val rotationLocal: Int? = null,
    val rotationEffective: String = "",
    val uiRotation: String = "",
    val autostartState: String = "",
    val homeSupported: Boolean = false,
    val homeEnabled: Boolean = false,
    val localServer: String = "",
    val localServerUrl: String = "",
    val displayState: String = "",
    val brightnessMode: String = "window",
    val systemBrightnessAllowed: Boolean = false,
    val powerOffMode: String = "black",
)
