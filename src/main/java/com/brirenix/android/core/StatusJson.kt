/*
 * Turns a DeviceStatus into nested maps and encodes them with Json as the status payload, and also
 * builds short ping and error replies. toMap builds the structure, and the build overloads encode
 * it, optionally merging extra top-level keys. linkedMapOf keeps insertion order, so each map's
 * keys stay in the order they are written here.
 */
package com.brirenix.android.core

/**
 * Status wire format, built directly from [DeviceStatus].
 */
object StatusJson {
    /**
     * Sent as the first "schema" key of every status map.
     */
    const val SCHEMA = 1
    const val APP_NAME = "BrireNix Android"

    /**
     * Each address becomes its own map whose "family" is "ipv6" when the ipv6 flag is set and
     * "ipv4" otherwise, so an empty address list encodes as an empty list.
     */
    fun toMap(s: DeviceStatus): Map<String, Any?> = linkedMapOf(
        "schema" to SCHEMA,
        "device_id" to s.deviceId,
        "app" to linkedMapOf(
            "name" to APP_NAME,
            "version" to s.appVersion,
            "version_code" to s.appVersionCode,
        ),
        "device" to linkedMapOf(
            "manufacturer" to s.manufacturer,
            "model" to s.model,
            "android_version" to s.androidVersion,
            "sdk_int" to s.sdkInt,
        ),
        "network" to linkedMapOf(
            "http_port" to s.httpPort,
            "addresses" to s.addresses.map { a ->
                linkedMapOf(
                    "iface" to a.iface,
                    "address" to a.address,
                    "family" to if (a.ipv6) "ipv6" else "ipv4",
                )
            },
        ),
        "screen" to linkedMapOf(
            "width" to s.screenWidth,
            "height" to s.screenHeight,
        ),
        "storage" to linkedMapOf(
            "free_bytes" to s.storageFreeBytes,
            "total_bytes" to s.storageTotalBytes,
        ),
        "memory" to linkedMapOf(
            "available_bytes" to s.ramAvailableBytes,
            "total_bytes" to s.ramTotalBytes,
            "low_memory" to s.lowMemory,
        ),
        "uptime" to linkedMapOf(
            "app_ms" to s.appUptimeMs,
            "device_ms" to s.deviceUptimeMs,
        ),
        "playback" to linkedMapOf(
            "mode" to s.playback.mode,
            "media_count" to s.playback.mediaCount,
            "current" to s.playback.current,
        ),
        "timestamp_ms" to s.timestampMs,
    )

    /**
     * Encodes exactly the toMap structure, with no extra keys.
     */
    fun build(s: DeviceStatus): String = Json.encode(toMap(s))

    /** Status plus extra fields; extra keys override status keys of the same name. */
    fun build(s: DeviceStatus, extra: Map<String, Any?>): String =
        Json.encode(LinkedHashMap(toMap(s)).apply { putAll(extra) })

    /**
     * Carries no status fields, only "ok" true, the device id and the caller's timestamp.
     */
    fun ping(deviceId: String, timestampMs: Long): String = Json.encode(
        linkedMapOf("ok" to true, "device_id" to deviceId, "timestamp_ms" to timestampMs)
    )

    /**
     * Uses the same "ok" key as ping but set to false, so a reader can branch on that one key.
     */
    fun error(code: String, message: String): String =
        Json.encode(linkedMapOf("ok" to false, "error" to code, "message" to message))
}
