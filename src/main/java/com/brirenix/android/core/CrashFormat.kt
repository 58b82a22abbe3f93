package com.brirenix.android.core

import com.brirenix.android.cloud.StatusFields

/**
 * Builds the description chunks for a crash record, each kept under a
 * per-message cap. The crash's own context ([CrashReport.logTail]) is inlined
 * as a separate last chunk.
 */
internal object CrashFormat {
    fun messages(r: CrashReport, maxLen: Int = 1000, maxParts: Int = 3): List<String> {
        val where = r.thread?.let { ", поток «$it»" } ?: ""
        val head = "${r.kindRu}, версия ${r.version}, ${StatusFields.isoUtc(r.atMs)}$where: ${r.summary}"
        val out = ArrayList<String>()
        var rest = r.detail.trim()
        // Leave room in the journal chunk for its header and the [i/N] prefix.
        val budget = maxLen - 80
        // Journal tail goes into its own chunk, appended last.
        val journal = LogRing.tailOf(r.logTail, budget).joinToString("\n")
        // The journal, if any, takes one of maxParts, so detail gets at most maxParts - 1 chunks,
        // but never fewer than one.
        val detailSlots = maxParts - if (journal.isNotEmpty()) 1 else 0
        for (i in 0 until maxOf(1, detailSlots)) {
            val header = if (i == 0) head else "${r.kindRu} (продолжение)"
            // The 16 characters reserve room for the "[i/N] " prefix and newline; e.g. maxLen 1000
            // and a 120-character header leave 864 for detail.
            val room = maxLen - header.length - 16
            // The first chunk is always emitted, even with empty detail, so the header is never
            // lost.
            if (i > 0 && rest.isEmpty()) break
            val part = if (rest.length <= room) rest else rest.take(maxOf(0, room))
            rest = rest.drop(part.length)
            out += if (part.isEmpty()) header else "$header\n$part"
        }
        if (journal.isNotEmpty()) out += "${r.kindRu} — журнал перед сбоем:\n$journal"
        // The final cut to maxLen guards against a prefix or header longer than reserved; detail
        // that did not fit in the slots is dropped.
        return out.mapIndexed { i, text -> "[${i + 1}/${out.size}] $text".take(maxLen) }
    }

    /**
     * A grep-friendly excerpt of a native crash buffer: printable runs of at least
     * [minRun] characters that mention loaded objects, signals, causes or
     * exceptions, without duplicates and bounded to [maxChars].
     */
    fun nativeExcerpt(bytes: ByteArray, maxChars: Int = 2_500, minRun: Int = 6): String {
        val runs = ArrayList<String>()
        val sb = StringBuilder()
        fun flush() { if (sb.length >= minRun) runs += sb.toString(); sb.setLength(0) }
        for (b in bytes) {
            val c = b.toInt() and 0xff
            // Only printable ASCII extends a run; any other byte ends it and keeps it only if it
            // reaches minRun.
            if (c in 0x20..0x7e) sb.append(c.toChar()) else flush()
        }
        flush()
        val interesting = runs.filter {
            it.contains(".so") || it.contains("Abort", true) || it.contains("signal", true) ||
                it.contains("SIG") || it.contains("Cause") || it.contains("Exception")
        }.distinct()
        val out = StringBuilder()
        for (r in interesting) {
            // Stops at the first run that would overflow, so the excerpt always ends on a whole
            // run.
            if (out.length + r.length + 1 > maxChars) break
            out.append(r).append('\n')
        }
        return out.toString().trimEnd()
    }

    /**
     * The main-thread section of an ANR dump (up to 60 lines, ending at the first
     * blank line), or the first 60 lines if there is none; bounded to [maxChars].
     */
    fun anrExcerpt(text: String, maxChars: Int = 2_500): String {
        val lines = text.lines()
        val start = lines.indexOfFirst { it.startsWith("\"main\"") }
        val main = if (start >= 0) {
            // The section ends at the first blank line after the "main" header, capped at 60 lines
            // from it.
            val end = (start + 1 until lines.size).firstOrNull { lines[it].isBlank() } ?: lines.size
            lines.subList(start, minOf(end, start + 60))
        } else lines.take(60)
        val joined = main.joinToString("\n")
        // The ellipsis marks truncation and lies past maxChars.
        return if (joined.length > maxChars) joined.take(maxChars) + "\n…" else joined
    }
}
