/*
 * Holds one crash record and converts it to and from a JSON object. toJson writes every field,
 * storing a missing thread as JSON null and the log tail as an array. fromJson reverses this,
 * requiring only "id" and falling back to defaults, such as kind "other" and reported false, for
 * absent keys.
 */
package com.brirenix.android.core

import org.json.JSONArray
import org.json.JSONObject

/**
 * One captured crash, shipped together with the structured-log lines that
 * led up to it in [logTail].
 */
data class CrashReport(
    val id: String,
    /** `java`, `anr`, `native`, `init_failure`, `low_memory`, `excessive_resources` or other. */
    val kind: String,
    val atMs: Long,
    val version: String,
    val summary: String,
    val detail: String,
    val thread: String? = null,
    /** Recent structured-log records. */
    val logTail: List<String> = emptyList(),
    val reported: Boolean = false,
) {
    /** Human-readable (Russian) description of [kind]. */
    val kindRu: String get() = when (kind) {
        "native" -> "сбой (native)"
        "anr" -> "зависание (ANR — приложение не ответило)"
        "java" -> "сбой приложения"
        "init_failure" -> "ошибка запуска"
        "low_memory" -> "закрыто системой: мало памяти"
        "excessive_resources" -> "закрыто системой: превышение ресурсов"
        else -> "аварийное завершение"
    }

    /**
     * Stores atMs under "at" and logTail under "log". fromJson reads them back under the same
     * keys, so the names must stay in step.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("kind", kind).put("at", atMs).put("version", version)
        .put("summary", summary).put("detail", detail).put("thread", thread ?: JSONObject.NULL)
        .put("log", JSONArray(logTail)).put("reported", reported)

    companion object {
        // Throws JSONException when "id" is absent. Thread is checked with isNull first so that a
        // JSON null comes back as Kotlin null rather than a string.
        fun fromJson(o: JSONObject): CrashReport = CrashReport(
            id = o.getString("id"),
            kind = o.optString("kind", "other"),
            atMs = o.optLong("at"),
            version = o.optString("version"),
            summary = o.optString("summary"),
            detail = o.optString("detail"),
            thread = if (o.isNull("thread")) null else o.optString("thread"),
            logTail = o.optJSONArray("log")?.let { a -> (0 until a.length()).map { a.optString(it) } }
                ?: emptyList(),
            reported = o.optBoolean("reported", false),
        )
    }
}
