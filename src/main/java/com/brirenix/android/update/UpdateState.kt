/*
 * Holds a snapshot of update progress and converts it both ways. toMap gives a status map with
 * only the fields that are set, plus an ISO time. toJson adds the raw at_ms, and fromJson rebuilds
 * a state from that JSON. busy is true for the downloading, verifying and installing states.
 */
package com.brirenix.android.update

import com.brirenix.android.cloud.StatusFields
import com.brirenix.android.core.Json

/**
 * Progress state of a firmware update, serialisable to a map and to JSON.
 */
data class UpdateState(
    val state: String = IDLE,
    val version: String? = null,
    val progress: Int? = null,
    val bytes: Long? = null,
    val total: Long? = null,
    val error: String? = null,
    val commandId: String? = null,
    val atMs: Long = 0L,
) {
    val busy: Boolean get() = state == DOWNLOADING || state == VERIFYING || state == INSTALLING

    fun toMap(): Map<String, Any> = buildMap {
        put("state", state)
        version?.let { put("version", it) }
        progress?.let { put("progress", it) }
        bytes?.let { put("bytes", it) }
        total?.let { put("total", it) }
        error?.let { put("error", it) }
        commandId?.let { put("command_id", it) }
        // A zero atMs means no timestamp, so the at field is left out.
        if (atMs > 0) put("at", StatusFields.isoUtc(atMs))
    }

    /**
     * at_ms is written even when zero, so fromJson recovers the exact timestamp.
     */
    fun toJson(): String = Json.encode(toMap() + mapOf("at_ms" to atMs))

    companion object {
        const val IDLE = "idle"
        const val DOWNLOADING = "downloading"
        const val VERIFYING = "verifying"
        const val INSTALLING = "installing"
        const val DONE = "done"
        const val FAILED = "failed"

        fun fromJson(text: String): UpdateState? = try {
            val o = org.json.JSONObject(text)
            // Absent or JSON-null keys read as null; state then defaults to IDLE and at_ms to 0.
            fun s(k: String) = if (o.has(k) && !o.isNull(k)) o.getString(k) else null
            fun l(k: String) = if (o.has(k) && !o.isNull(k)) o.getLong(k) else null
            UpdateState(
                state = s("state") ?: IDLE,
                version = s("version"),
                progress = l("progress")?.toInt(),
                bytes = l("bytes"),
                total = l("total"),
                error = s("error"),
                commandId = s("command_id"),
                atMs = l("at_ms") ?: 0L,
            )
        } catch (e: org.json.JSONException) {
            // Text that is not a JSON object, or a number field holding non-numeric text, yields
            // null instead of throwing.
            null
        }
    }
}
