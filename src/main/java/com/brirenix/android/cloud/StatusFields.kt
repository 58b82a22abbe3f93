/*
 * Turns a DeviceStatus snapshot, plus an OutputState for screen, brightness and volume, into the
 * hello message and the status map. Shared helpers derive the OS string, the version string, the
 * resolution and the addresses, so both messages report the same values. status first works out a
 * playing block, a state word and a playback position, then puts them into insertion-ordered maps.
 */
package com.brirenix.android.cloud

import com.brirenix.android.core.DeviceStatus
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Преобразование снимка [DeviceStatus] (+ [OutputState]) в поля сообщений
 * `hello`/`status`.
 */
object StatusFields {
    /**
     * Modes that count as playing an item; any other mode, such as "black", gives no playing block
     * and a state of empty or idle.
     */
    private val ITEM_MODES = setOf("video", "image", "web", "text", "clock")

    /** ms → "2026-01-21T18:30:00Z" (ISO-8601 UTC). */
    fun isoUtc(ms: Long): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
            // A new formatter is made on each call because SimpleDateFormat holds mutable state;
            // the UTC zone makes the literal 'Z' correct.
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date(ms))

    // ── hello ────────────────────────────────────────────────────────────────

    fun appVersion(status: DeviceStatus): String =
        "${status.appVersion} (${status.appVersionCode})"

    fun os(status: DeviceStatus): String =
        "Android ${status.androidVersion} (API ${status.sdkInt})"

    fun resolution(status: DeviceStatus): String =
        "${status.screenWidth}x${status.screenHeight}"

    /**
     * Keeps IPv4 addresses only, in list order.
     */
    fun localIps(status: DeviceStatus): List<String> =
        status.addresses.filter { !it.ipv6 }.map { it.address }

    /** Порядок: eth.. → wlan.. → первый попавшийся. */
    fun primaryIp(status: DeviceStatus): String? {
        val ipv4 = status.addresses.filter { !it.ipv6 }
        return (ipv4.firstOrNull { it.iface.startsWith("eth") }
            ?: ipv4.firstOrNull { it.iface.startsWith("wlan") }
            ?: ipv4.firstOrNull())?.address
    }

    /** ethernet → wifi → usb → имя интерфейса. */
    fun networkType(status: DeviceStatus): String? {
        val ifaces = status.addresses.filter { !it.ipv6 }.map { it.iface }
        return when {
            ifaces.any { it.startsWith("eth") } -> "ethernet"
            ifaces.any { it.startsWith("wlan") } -> "wifi"
            ifaces.any { it.startsWith("rndis") || it.startsWith("usb") } -> "usb"
            // With no known prefix, the name of the first IPv4 interface is returned as it is.
            ifaces.isNotEmpty() -> ifaces.first()
            else -> null
        }
    }

    fun hello(
        status: DeviceStatus,
        manifestVersion: Int,
        capabilities: List<String>,
    ): DeviceMessage.Hello = DeviceMessage.Hello(
        deviceId = status.deviceId,
        model = "${status.manufacturer} ${status.model}".trim(),
        os = os(status),
        appVersion = appVersion(status),
        resolution = resolution(status),
        manifestVersion = manifestVersion,
        localIp = primaryIp(status),
        capabilities = capabilities,
    )

    // ── status ───────────────────────────────────────────────────────────────

    fun status(
        status: DeviceStatus,
        output: OutputState,
        cpuTempC: Int? = null,
    ): Map<String, Any?> {
        val playback = status.playback
        val current = playback.current
        // Needs both a current name and an item mode; since is null unless startedAtMs is
        // positive.
        val playing = if (current != null && playback.mode in ITEM_MODES) {
            linkedMapOf<String, Any?>(
                "item_id" to playback.itemId,
                "type" to playback.mode,
                "name" to current,
                "since" to if (playback.startedAtMs > 0) isoUtc(playback.startedAtMs) else null,
            )
        } else null
        val state = when {
            // The paused check must come before the plain item-mode case, or paused items would
            // report "playing".
            playback.mode in ITEM_MODES && playback.paused -> "paused"
            playback.mode in ITEM_MODES -> "playing"
            playback.mode == "black" -> "empty"
            else -> "idle"
        }
        // Example: timestampMs 10_000 and startedAtMs 4_000 give 6_000; a start time later than
        // the snapshot is clamped to 0.
        val pos = if (playback.startedAtMs > 0 && playback.current != null)
            (status.timestampMs - playback.startedAtMs).coerceAtLeast(0) else null
        // Необязательные поля без значения в карту не попадают вовсе.
        return linkedMapOf<String, Any?>().apply {
            // Integer division truncates, so 1_999 ms gives 1.
            put("uptime_sec", status.deviceUptimeMs / 1000)
            put("app_uptime_sec", status.appUptimeMs / 1000)
            // A negative storage value leaves the key out.
            if (status.storageTotalBytes >= 0) put("storage_total", status.storageTotalBytes)
            if (status.storageFreeBytes >= 0) put("storage_free", status.storageFreeBytes)
            put("ram_total", status.ramTotalBytes)
            put("ram_free", status.ramAvailableBytes)
            if (cpuTempC != null) put("cpu_temp", cpuTempC)
            put("screen_on", output.screenOn)
            output.brightness?.let { put("brightness", it) }
            output.volume?.let { put("volume", it) }
            // Unlike the optional fields, current_item and playing are always present, holding
            // null when nothing is showing.
            put("current_item", current?.let {
                linkedMapOf("media_id" to playback.mediaId, "name" to it)
            })
            networkType(status)?.let { put("network", linkedMapOf("type" to it)) }
            put("resolution", resolution(status))
            put("local_ip", primaryIp(status))
            put("local_ips", localIps(status))
            put("app_version", appVersion(status))
            put("playing", playing)
            put("paused", playback.paused)
            // Carries the same value as cpu_temp, but this key stays in the map as null when
            // cpuTempC is null.
            put("temperature_c", cpuTempC)
            put("receiving_cards", null)
            put("playback", linkedMapOf<String, Any?>().apply {
                put("state", state)
                put("mode", playback.mode)
                put("items", playback.mediaCount)
                pos?.let { put("position_ms", it) }
                put("source", playback.source)
            })
        }
    }
}
