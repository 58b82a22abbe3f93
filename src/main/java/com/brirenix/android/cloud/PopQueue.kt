package com.brirenix.android.cloud

import com.brirenix.android.core.Json
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile

/**
 * Bounded, crash-safe, batch-atomic pop-event spool.
 *
 * The unit of delivery is the whole batch, not the single appended line: a batch
 * is handed out until it is acked, and an unacked batch is handed out again whole.
 *
 * Three file kinds live in [dir]:
 *   seg-<n12>.jsonl    : the live append segment. Rotates by line count.
 *   batch-<b12>.jsonl  : a sealed batch, created by renaming a segment.
 *   seq.txt            : the next batch id to mint (monotonic, persisted).
 *
 * The spool is bounded by entry count ([maxEntries]); [enforceBound] sheds the
 * oldest entries to honor it and counts them in [dropped].
 *
 * Thread-safe: every public stateful method is synchronized on the instance.
 */
class PopQueue(
    private val dir: File,
    private val maxEntries: Int = 50_000,
    private val batchSize: Int = MAX_BATCH,
) {
    data class Batch(val seq: Long, val lines: List<String>)

    @Volatile var dropped: Long = 0
        private set

    private val counts = HashMap<String, Int>()   // file → line count
    private var currentSeg: Long = 0
    private var nextSeq: Long = 1

    init {
        dir.mkdirs()
        reload()
    }

    /** Rebuild state from the files on disk. Discards partial .tmp files. */
    @Synchronized fun reload() {
        counts.clear()
        var maxSeg = -1L; var maxBatch = 0L
        for (f in dir.listFiles() ?: emptyArray<File>()) {
            val name = f.name
            when {
                // A leftover .tmp is an interrupted writeAtomic. The committed file it was
                // replacing is still intact, so the scratch copy is only removed.
                name.endsWith(".tmp") -> f.delete()                       // partial write — drop
                // Counts hold parsed entries only, not raw newlines, so a torn line never counts
                // toward size or the bound.
                segNo(name) != null -> { counts[name] = countLines(f); maxSeg = maxOf(maxSeg, segNo(name)!!) }
                batchSeq(name) != null -> { counts[name] = countLines(f); maxBatch = maxOf(maxBatch, batchSeq(name)!!) }
            }
        }
        currentSeg = if (maxSeg >= 0) maxSeg else 0
        val persistedSeq = runCatching { File(dir, SEQ_FILE).readText().trim().toLong() }.getOrNull()
        // Three floors apply: the persisted value, one past the largest batch on disk, and 1. A
        // missing or corrupt seq.txt gives null and falls back to the other two.
        nextSeq = maxOf(persistedSeq ?: 1, maxBatch + 1, 1)
    }

    /** Total buffered entries across all batches and segments. */
    @Synchronized fun size(): Int = counts.values.sum()

    /** True iff there is anything to drain (any batch or a non-empty segment). */
    @Synchronized fun hasPending(): Boolean =
        counts.values.any { it > 0 } || batchFiles().isNotEmpty()

    /**
     * Append one entry and fsync (best effort). Rotates the live segment by line
     * count, then enforces the bound.
     */
    @Synchronized fun append(entry: Map<String, Any?>) {
        val line = Json.encode(entry)
        var cur = segName(currentSeg)
        // Rotation happens before writing, once the live segment already holds batchSize entries.
        // With the default of 500, the 501st append opens seg n+1.
        if ((counts[cur] ?: 0) >= batchSize) {
            currentSeg += 1
            cur = segName(currentSeg)
        }
        val f = File(dir, cur)
        // Terminate a torn trailing line left by a prior crash before appending.
        val lead = if (f.length() > 0 && runCatching {
                RandomAccessFile(f, "r").use { raf ->
                    raf.seek(f.length() - 1); raf.read() != '\n'.code
                }
            }.getOrDefault(false)) "\n" else ""
        FileOutputStream(f, true).use { out ->
            out.write((lead + line + "\n").toByteArray(Charsets.UTF_8)); out.flush()
            runCatching { out.fd.sync() }   // fsync failure is ignored
        }
        counts[cur] = (counts[cur] ?: 0) + 1
        enforceBound()
    }

    /**
     * Return the next wire batch. If a sealed batch already exists, return the lowest
     * one (empty ones are deleted and skipped). Otherwise seal the oldest non-empty
     * segment into `batch-<seq>` via a rename, persisting the bumped seq to seq.txt
     * first, and look again. Returns null when nothing is pending or the seal fails.
     */
    @Synchronized fun nextBatch(): Batch? {
        while (true) {
            val bf = batchFiles().minByOrNull { batchSeq(it.name)!! }
            if (bf != null) {
                val lines = readLines(bf)
                // An empty or wholly unparseable batch is deleted and never handed out, so ack is
                // not expected for it.
                if (lines.isEmpty()) { bf.delete(); counts.remove(bf.name); continue }
                return Batch(batchSeq(bf.name)!!, lines)
            }
            val seg = segFiles().filter { (counts[it.name] ?: 0) > 0 }.minByOrNull { segNo(it.name)!! }
                ?: return null
            val seq = nextSeq
            // Writing seq.txt before the rename means a crash between the two steps can only skip
            // an id, never reuse one. On reload, nextSeq is also raised past the highest batch
            // file on disk.
            writeAtomic(File(dir, SEQ_FILE), (seq + 1).toString())          // persist the bump BEFORE the seal rename
            nextSeq = seq + 1
            val batchFile = File(dir, batchName(seq))
            // If the rename fails, null is returned, but seq.txt has already advanced, so that id
            // is never used.
            if (!seg.renameTo(batchFile)) return null                     // seal
            // The cached count moves with the file. countLines is used only if the segment had no
            // cached entry.
            counts[batchFile.name] = counts.remove(seg.name) ?: countLines(batchFile)
            // After the live segment is sealed, appends move to a fresh segment number, so nothing
            // is ever written into a file that is already a batch.
            if (segNo(seg.name) == currentSeg) currentSeg += 1
        }
    }

    /** Acknowledge one whole batch by deleting its file. */
    @Synchronized fun ack(seq: Long): Boolean {
        val f = File(dir, batchName(seq))
        // The count is removed even when the delete fails, so size() may then under-report until
        // reload.
        counts.remove(f.name)
        return f.delete()
    }

    /**
     * Bound the spool to [maxEntries] entries by dropping the oldest.
     * Order: sealed batches first, then whole non-current segment files, then only
     * as needed the oldest lines of the current segment, rewritten via [writeAtomic].
     */
    private fun enforceBound() {
        var total = size()
        // This runs after every append, so in normal use total exceeds the bound by at most one
        // entry.
        if (total <= maxEntries) return
        // (1) sealed batches ascending (oldest first).
        for (f in batchFiles().sortedBy { batchSeq(it.name)!! }) {
            // Batches are dropped whole, even if that sheds more entries than needed. For example,
            // total 50,001 with a 500-line oldest batch drops all 500.
            if (total <= maxEntries) break
            val n = counts.remove(f.name) ?: 0
            f.delete(); total -= n; dropped += n
        }
        // (2) whole non-current segment files ascending.
        for (f in segFiles().filter { segNo(it.name) != currentSeg }.sortedBy { segNo(it.name)!! }) {
            if (total <= maxEntries) break
            val n = counts.remove(f.name) ?: 0
            f.delete(); total -= n; dropped += n
        }
        // (3) last resort — overflow inside the current segment: keep the newest lines.
        if (total > maxEntries) {
            val cur = File(dir, segName(currentSeg))
            val lines = readLines(cur)
            // Only reached when the current segment alone holds more than maxEntries. For example,
            // 600 lines with maxEntries 500 keeps the newest 500 and adds 100 to dropped.
            val keep = lines.takeLast(maxEntries)
            writeAtomic(cur, keep.joinToString("") { it + "\n" })
            dropped += lines.size - keep.size
            counts[cur.name] = keep.size
        }
    }

    // ── helpers ──────────────────────────────────────────────────────────────
    private fun segFiles(): List<File> = (dir.listFiles() ?: emptyArray()).filter { segNo(it.name) != null }
    private fun batchFiles(): List<File> = (dir.listFiles() ?: emptyArray()).filter { batchSeq(it.name) != null }

    // real parseable JSON entries only (drop a torn trailing line).
    private fun readLines(f: File): List<String> =
        runCatching { f.readLines(Charsets.UTF_8) }.getOrDefault(emptyList())
            .map { it.trim() }.filter { isEntry(it) }

    private fun countLines(f: File): Int = readLines(f).size

    companion object {
        /** Default wire batch size; also the segment rotation size. */
        const val MAX_BATCH = 500
        const val SEQ_FILE = "seq.txt"

        private val SEG = Regex("^seg-(\\d+)\\.jsonl$")
        private val BATCH = Regex("^batch-(\\d+)\\.jsonl$")

        /**
         * Zero-padding to 12 digits keeps lexical order equal to numeric order. Sorting in this
         * class still uses the parsed number.
         */
        fun segName(n: Long) = String.format("seg-%012d.jsonl", n)
        fun batchName(seq: Long) = String.format("batch-%012d.jsonl", seq)
        fun segNo(name: String): Long? = SEG.find(name)?.groupValues?.get(1)?.toLongOrNull()
        fun batchSeq(name: String): Long? = BATCH.find(name)?.groupValues?.get(1)?.toLongOrNull()

        /** A real parseable JSON entry (skip blanks, torn/partial trailing lines). */
        fun isEntry(line: String): Boolean {
            // The brace check is a cheap filter before the full JSONObject parse. It rejects
            // blanks and truncated tails.
            if (!line.startsWith("{") || !line.endsWith("}")) return false
            return try { JSONObject(line); true } catch (e: Exception) { false }
        }

        /**
         * Write [text] to a scratch .tmp file (fsync best effort), close it, then
         * commit by renaming over [f]. Throws if the rename fails twice.
         */
        fun writeAtomic(f: File, text: String) {
            val tmp = File(f.parentFile, f.name + ".tmp")
            tmp.outputStream().use { out ->
                out.write(text.toByteArray(Charsets.UTF_8)); out.flush()
                runCatching { out.fd.sync() }
            }
            // On some platforms a rename does not replace an existing target. Deleting the target
            // and retrying covers that case, but opens a short window where f is absent.
            if (!tmp.renameTo(f)) {
                f.delete()
                if (!tmp.renameTo(f)) throw IOException("rename ${tmp.name} -> ${f.name} failed")
            }
        }
    }
}
