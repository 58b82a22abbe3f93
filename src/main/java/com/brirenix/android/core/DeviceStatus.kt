package com.brirenix.android.core

/** Snapshot of device health & capabilities. */
data class DeviceStatus(
    val deviceId: String,
    val appVersion: String,
    val appVersionCode: Long,
    val manufacturer: String,
    val model: String,
    val androidVersion: String,
    val sdkInt: Int,
    val addresses: List<NetAddress>,
    val screenWidth: Int,
    val screenHeight: Int,
    val storageFreeBytes: Long,
    val storageTotalBytes: Long,
    val ramAvailableBytes: Long,
    val ramTotalBytes: Long,
    val lowMemory: Boolean,
    val appUptimeMs: Long,
    val deviceUptimeMs: Long,
    val httpPort: Int,
    val playback: PlaybackState,
    val timestampMs: Long,
)
