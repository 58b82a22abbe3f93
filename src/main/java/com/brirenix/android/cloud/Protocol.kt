package com.brirenix.android.cloud

import com.brirenix.android.core.Json
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Encode/decode the device↔server JSON (protocol [VERSION], v5). Field names must stay identical
 * to what the server expects.
 */
object Protocol {
    const val VERSION = 5
    /** Fallback when the server's `welcome` omits `status_interval_sec` or sends a value
     *  outside 5..3600. */
    const val DEFAULT_STATUS_INTERVAL_SEC = 30
    /** Fallback when the server's `welcome` omits `screenshot_max_bytes` or sends a
     *  non-positive value. */
    const val DEFAULT_SCREENSHOT_MAX_BYTES = 2 * 1024 * 1024

    // Capability bundles.
    val V2_CAPABILITIES = listOf("manifest_v2", "web", "text", "clock", "ticker", "schedules",
        "messages", "playback_control")
    val V3_CAPABILITIES = listOf("viewport", "pop")
    val V4_CAPABILITIES = listOf("html", "layout")
    val PITCH_MAP_CAPABILITIES = listOf("pitch_map")
    val STREAM_SYNC_CAPABILITIES = listOf("stream", "sync")
    val DESK_CAPABILITIES = listOf("clip", "item_volume", "play_sound")
    // Board display-power + settings-surface capabilities.
    val DISPLAY_CAPABILITIES = listOf("display_brightness", "display_volume", "volume_schedule", "app_restart")
    val CAPABILITIES =
        listOf("screenshot", "brightness", "volume", "screen_power", "reboot_device") + V2_CAPABILITIES

    // ---- encode (device -> server) ----

    fun encode(m: DeviceMessage): String {
        return when (m) {
            is DeviceMessage.Hello -> {
                val out = linkedMapOf<String, Any?>(
                    "type" to "hello",
                    "protocol" to m.protocol,
                    "device_id" to m.deviceId,
                    "model" to m.model,
                    "os" to m.os,
                    "app_version" to m.appVersion,
                    "resolution" to m.resolution,
                    "manifest_version" to m.manifestVersion,
                    "local_ip" to m.localIp,
                    "capabilities" to m.capabilities,
                )
                // Extra fields are added after the typed ones and never override them.
                for ((k, v) in m.extra) if (k !in out) out[k] = v
                Json.encode(out)
            }
            is DeviceMessage.Status -> {
                val out = linkedMapOf<String, Any?>("type" to "status")
                // Caller fields keep their insertion order after "type", and a caller-supplied
                // "type" is dropped.
                m.fields.forEach { (k, v) -> if (k != "type") out[k] = v }   // type is always "status"
                Json.encode(out)
            }
            is DeviceMessage.Screenshot -> {
                val out = linkedMapOf<String, Any?>("type" to "screenshot")
                // A null commandId omits the key entirely rather than sending JSON null.
                if (m.commandId != null) out["command_id"] = m.commandId
                out["mime"] = m.mime
                out["width"] = m.width
                out["height"] = m.height
                out["data"] = m.dataBase64
                // `view` is optional — omitted unless set.
                if (m.view != null) out["view"] = m.view
                Json.encode(out)
            }
            is DeviceMessage.CommandResult -> {
                val out = linkedMapOf<String, Any?>("type" to "command_result", "id" to m.id, "ok" to m.ok, "message" to m.message)
                if (m.data != null) out["data"] = m.data
                Json.encode(out)
            }
            is DeviceMessage.Log ->
                Json.encode(linkedMapOf<String, Any?>("type" to "log", "level" to m.level, "message" to m.message))
            // play_log: the `entries` are already-encoded JSON objects, spliced through verbatim,
            // never re-parsed. `seq` is the batch id the ack echoes back.
            is DeviceMessage.PlayLog -> StringBuilder("{\"type\":\"play_log\",\"seq\":")
                .append(m.seq)
                .append(",\"entries\":[").apply {
                    // Entries are joined with commas only; each must already be a complete JSON
                    // value or the frame becomes invalid JSON.
                    m.entries.forEachIndexed { i, e -> if (i > 0) append(','); append(e) }
                }.append("]}").toString()
            DeviceMessage.Ping -> "{\"type\":\"ping\"}"
            // time_sync: carries the device's send time t0.
            is DeviceMessage.TimeSync -> "{\"type\":\"time_sync\",\"t0\":${m.t0}}"
        }
    }

    // ---- decode (server -> device) ----

    /** Parse one inbound frame. Returns null for non-JSON / typeless frames and for a `command`
     *  without an id; a `time_sync`/`play_log_ack` missing its fields degrades to
     *  [ServerMessage.Unknown], and unknown-but-well-formed frames stay forward-compatible via
     *  [ServerMessage.Unknown]. */
    fun decode(text: String): ServerMessage? {
        // Any text that does not parse as a JSON object, including a top-level array, yields null.
        val o = try { JSONObject(text) } catch (e: JSONException) { return null }
        // A missing, null or empty "type" all end decoding with null.
        val type = o.optString("type", "").ifEmpty { return null }
        return when (type) {
            "welcome" -> ServerMessage.Welcome(
                serverTime = o.optDoubleOrNull("server_time"),
                serverVersion = o.optStringOrNull("server_version"),
                deviceId = o.optJSONObject("device")?.optStringOrNull("id"),
                deviceName = o.optJSONObject("device")?.optStringOrNull("name"),
                manifestVersion = o.optInt("manifest_version", 0),
                manifestUrl = o.optStringOrNull("manifest_url"),
                // Out-of-range values fall back to the default.
                statusIntervalSec = o.optInt("status_interval_sec", DEFAULT_STATUS_INTERVAL_SEC)
                    .let { if (it in 5..3600) it else DEFAULT_STATUS_INTERVAL_SEC },
                // ceiling for screenshot `data`; a non-positive/missing value keeps the 2 MB default.
                screenshotMaxBytes = o.optInt("screenshot_max_bytes", DEFAULT_SCREENSHOT_MAX_BYTES)
                    .let { if (it > 0) it else DEFAULT_SCREENSHOT_MAX_BYTES },
            )
            "content_update" -> ServerMessage.ContentUpdate(o.optInt("version", 0), o.optStringOrNull("manifest_url"))
            "command" -> {
                // Commands without a usable id are dropped, so no command_result can be sent for
                // them.
                val id = o.optStringOrNull("id") ?: return null
                val cmd = o.optString("command", "")
                // A missing or non-object "args" becomes an empty map, never null.
                val args = o.optJSONObject("args")?.toMap() ?: emptyMap()
                ServerMessage.Command(id, cmd, args, o.optDoubleOrNull("ts"))
            }
            "error" -> ServerMessage.Error(o.optString("code", ""), o.optString("message", ""))
            // pong: NaN/explicit-null/absent ts -> null
            "pong" -> ServerMessage.Pong(o.optDoubleOrNull("ts"))
            "time_sync" -> {
                // Both fields are required; one missing value turns the whole frame into Unknown
                // instead of a partial TimeSync.
                val t0 = o.optLongOrNull("t0")
                val serverMs = o.optLongOrNull("server_ms")
                if (t0 == null || serverMs == null) ServerMessage.Unknown(type)
                else ServerMessage.TimeSync(t0, serverMs)
            }
            "play_log_ack" -> o.optLongOrNull("seq")?.let { ServerMessage.PlayLogAck(it) } ?: ServerMessage.Unknown(type)
            else -> ServerMessage.Unknown(type)    // forward-compat
        }
    }

    /**
     * Keeps the JSON key order and converts nested objects and arrays recursively, so callers see
     * only Kotlin maps, lists and scalars.
     */
    fun JSONObject.toMap(): Map<String, Any?> {
        val out = LinkedHashMap<String, Any?>()
        val ks = keys(); while (ks.hasNext()) { val k = ks.next(); out[k] = unwrap(opt(k)) }
        return out
    }

    @JvmName("toMapOf")
    fun toMap(o: JSONObject): Map<String, Any?> = o.toMap()

    private fun unwrap(v: Any?): Any? = when {
        // JSONObject.NULL is mapped to Kotlin null so callers never see the sentinel object.
        v == null || v == JSONObject.NULL -> null
        v is JSONObject -> v.toMap()
        v is JSONArray -> (0 until v.length()).map { unwrap(v.opt(it)) }
        else -> v
    }
}
