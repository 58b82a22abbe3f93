package com.brirenix.android.core

import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import kotlin.math.abs
import org.json.JSONObject

/**
 * Persists crash reports as one JSON file each, so a crash is retrievable
 * after the process dies. Plain `java.io` with an injected directory.
 */
class CrashStore(
    val dir: File,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val keep: Int = 30,
) {
    /** Writes the report atomically (temp then rename) and prunes the oldest. */
    fun write(r: CrashReport): File {
        dir.mkdirs()
        val target = File(dir, "${r.id}.json")
        val tmp = File(dir, "${r.id}.json.tmp")
        tmp.writeText(r.toJson().toString())
        // renameTo may refuse to replace an existing file, so the old target is deleted and the
        // rename retried; markReported depends on this to overwrite.
        if (!tmp.renameTo(target)) {
            target.delete(); tmp.renameTo(target)
        }
        // Pruning runs after the new file lands, so the newest report always survives even when
        // keep is exceeded.
        prune()
        return target
    }

    // Files that fail to parse are skipped rather than failing the whole list; a directory that
    // cannot be listed yields an empty list.
    fun all(): List<CrashReport> = runCatching {
        dir.listFiles { f -> f.isFile && f.name.startsWith(PREFIX) && f.name.endsWith(".json") }
            .orEmpty()
            .mapNotNull { f -> runCatching { CrashReport.fromJson(JSONObject(f.readText())) }.getOrNull() }
            .sortedBy { it.atMs }
    }.getOrDefault(emptyList())

    /** Crashes not yet reported. */
    fun pending(): List<CrashReport> = all().filter { !it.reported }

    /** Marks a report delivered by rewriting it in place. */
    fun markReported(id: String) {
        val f = File(dir, "$id.json")
        // A missing or unreadable report is ignored; rewriting goes through write, so it also
        // prunes.
        val r = runCatching { CrashReport.fromJson(JSONObject(f.readText())) }.getOrNull() ?: return
        write(r.copy(reported = true))
    }

    /** Crashes within [windowMs] of now. */
    fun recentCount(windowMs: Long): Int {
        val now = clock()
        // Reports stamped after now (clock skew) fall outside 0..windowMs and are not counted.
        return all().count { now - it.atMs in 0L..windowMs }
    }

    /** The most recent crash, if any. */
    fun last(): CrashReport? = all().lastOrNull()

    /** True if a Java crash was recorded at ~[atMs] (±[toleranceMs]). */
    fun hasJavaCrashNear(atMs: Long, toleranceMs: Long = 15_000): Boolean =
        all().any { it.kind == "java" && abs(it.atMs - atMs) <= toleranceMs }

    private fun prune() {
        val files = dir.listFiles { f -> f.isFile && f.name.startsWith(PREFIX) && f.name.endsWith(".json") }
            .orEmpty().sortedBy { it.name } // id leads with the zero-padded timestamp
        if (files.size > keep) files.take(files.size - keep).forEach { it.delete() }
    }

    companion object {
        private const val PREFIX = "crash-"

        /** Zero-padded so a lexical sort is chronological. */
        fun newId(atMs: Long, kind: String): String = "$PREFIX%013d-%s".format(atMs, kind)

        /**
         * Safely renders a throwable: a failure while printing the stack keeps
         * whatever was written so far instead of propagating.
         */
        fun stackOf(t: Throwable, maxChars: Int = 6000): String {
            val sw = StringWriter()
            runCatching { t.printStackTrace(PrintWriter(sw)) }
            // Truncation appends a marker, so the result can exceed maxChars by two characters.
            return sw.toString().let { if (it.length > maxChars) it.take(maxChars) + "\n…" else it }
        }
    }
}
