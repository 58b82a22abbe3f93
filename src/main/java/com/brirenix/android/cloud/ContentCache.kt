package com.brirenix.android.cloud

import java.io.File
import java.io.IOException
import java.security.MessageDigest

/**
 * Filesystem helpers for the content cache: SHA-256, the cache folder
 * (`sha256.ext`), the download staging files (`sha256.part`) and cleanup.
 *
 * Files are keyed by content hash, so a filename IS an integrity record: a file
 * that exists under its hash has already been verified.
 */
class ContentCache(
    dir: File,
    /** Additional folders consulted read-only when looking up cached files. */
    alternates: List<File> = emptyList(),
) {
    // dir/alternates may be swapped from another thread by relocate(), hence @Volatile.
    @Volatile var dir: File = dir
        private set

    // Read-only folders: no downloads land here, no cleanup deletes here.
    @Volatile var alternates: List<File> = alternates
        private set

    init {
        dir.mkdirs()
    }

    /**
     * Switch the active cache folder. [alternates] that equal the new dir are dropped.
     * Best-effort: a failure to create the folder is ignored.
     */
    fun relocate(dir: File, alternates: List<File>) {
        runCatching { dir.mkdirs() }
        // Alternates are compared by absolute path, so the active folder is never also listed as
        // read-only.
        this.alternates = alternates.filterNot { it.absoluteFile == dir.absoluteFile }
        // The alternates are assigned first, so a reader never sees the new dir still listed among
        // them.
        this.dir = dir
    }

    /** Every folder a cached file can physically live in: active first, then read-only alternates. */
    fun dirs(): List<File> = listOf(dir) + alternates

    private fun name(item: ManifestItem) = "${item.sha256}.${item.extension}"

    /** A negative item size means the size is unknown and is not checked. */
    private fun sizeOk(file: File, item: ManifestItem) =
        item.size < 0 || file.length() == item.size

    /** File for the item in the active folder. */
    fun primaryFileFor(item: ManifestItem): File = File(dir, name(item))

    /**
     * Readable location checking the active folder first, then read-only alternates;
     * falls back to the active-folder path when none is found.
     */
    fun fileFor(item: ManifestItem): File {
        val primary = primaryFileFor(item)
        // The active-folder file counts only when its size matches too, so a truncated copy there
        // does not hide a complete one in an alternate.
        if (primary.isFile && sizeOk(primary, item)) return primary
        alternates.forEach { alt ->
            val f = File(alt, name(item))
            // An alternate counts only when its size matches, so a truncated copy never hides the
            // active path.
            if (f.isFile && sizeOk(f, item)) return f
        }
        return primary
    }

    /** Download staging path for the item, always in the active folder. */
    fun partFileFor(item: ManifestItem): File = File(dir, "${item.sha256}.part")

    fun has(item: ManifestItem): Boolean {
        val f = fileFor(item)
        return f.isFile && sizeOk(f, item)
    }

    /** Distinct manifest items whose content is not cached. */
    fun missing(manifest: Manifest): List<ManifestItem> =
        manifest.distinctFiles().filterNot { has(it) }

    fun missingBytes(manifest: Manifest): Long =
        // max(0): a part file larger than the item size must not make the total go negative.
        missing(manifest).sumOf { (it.size - (partFileFor(it).takeIf(File::isFile)?.length() ?: 0L)).coerceAtLeast(0L) }

    /**
     * Move a fully downloaded and verified temp file into the active folder as the final
     * cache file, replacing whatever already sits at the target path. Falls back to
     * copy + delete when a rename is not possible.
     */
    fun commit(item: ManifestItem, verifiedTemp: File): File {
        val target = primaryFileFor(item)
        // The old target is removed first because renameTo may fail onto an existing file.
        if (target.exists() && !target.delete()) {
            throw IOException("cannot replace ${target.name}")
        }
        if (!verifiedTemp.renameTo(target)) {
            // Copying covers a temp file on another filesystem, where rename fails.
            verifiedTemp.copyTo(target, overwrite = true)
            verifiedTemp.delete()
        }
        return target
    }

    /**
     * Delete files in the active folder that are not kept: complete files whose hash
     * is not in [keepSha256], and part files unless [keepAllParts] is set or their
     * hash is in [keepPartsOf]. Returns the names of deleted files.
     */
    fun cleanup(
        keepSha256: Set<String>,
        keepPartsOf: Set<String> = emptySet(),
        keepAllParts: Boolean = false,
    ): List<String> {
        val deleted = mutableListOf<String>()
        (dir.listFiles()?.asList() ?: emptyList()).forEach { f ->
            if (!f.isFile) return@forEach
            // The hash is the text before the first dot, for both "hash.ext" and "hash.part".
            val hash = f.name.substringBefore('.')
            val keep = if (f.name.endsWith(".part")) {
                keepAllParts || hash in keepPartsOf
            } else {
                hash in keepSha256
            }
            // A file that fails to delete is kept quietly and is not reported.
            if (!keep && f.delete()) deleted += f.name
        }
        return deleted
    }

    companion object {
        /**
         * The 64 lowercase hex characters match the output of toHex, which writes a SHA-256 digest
         * as 32 bytes.
         */
        private val CACHE_NAME = Regex("""^[0-9a-f]{64}\.[A-Za-z0-9]{1,8}$""")

        /** A file whose name looks like a complete cache file. */
        fun isCacheFile(f: File) = CACHE_NAME.matches(f.name) && !f.name.endsWith(".part")

        fun sha256Hex(file: File): String {
            val md = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { s ->
                val buf = ByteArray(65536)
                while (true) {
                    // A read can return fewer bytes than the buffer holds; only n bytes are
                    // hashed.
                    val n = s.read(buf)
                    if (n < 0) break
                    md.update(buf, 0, n)
                }
            }
            return md.digest().toHex()
        }

        fun sha256Hex(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).toHex()

        private fun ByteArray.toHex(): String = buildString(size * 2) {
            for (byte in this@toHex) {
                // Masking with 0xFF stops negative bytes from sign-extending before they are split
                // into nibbles.
                val v = byte.toInt() and 0xFF
                append("0123456789abcdef"[v ushr 4])
                append("0123456789abcdef"[v and 0x0F])
            }
        }
    }
}
