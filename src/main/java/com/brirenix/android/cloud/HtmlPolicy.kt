package com.brirenix.android.cloud

import java.io.File
import java.net.URLDecoder

/**
 * Native URL policy for the HTML engine: decides which resource requests and
 * navigations may load. Page navigations are always refused.
 */
object HtmlPolicy {

    enum class Decision { ALLOW, BLOCK }

    fun fileUrl(file: File): String = "file://${file.absolutePath}"

    /**
     * True iff the `file://` [url] names a path strictly below [dir].
     * Paths containing a `..` component are refused; the comparison uses
     * normalized absolute paths, compared component-wise.
     */
    fun isInside(url: String, dir: File): Boolean {
        // Incomplete percent-encoding is malformed input, not a crash.
        val path = decodePercent(url.substring(7).substringBefore('?').substringBefore('#')) ?: return false
        if (path.isEmpty()) return false
        // The check runs on the decoded path, so an encoded "%2e%2e" is refused as well.
        if (path.split('/').any { it == ".." }) return false
        val root = dir.absoluteFile.normalize().path.trimEnd(File.separatorChar)
        // Appending the separator rejects the directory itself and siblings sharing a prefix, such
        // as "/cache2" against "/cache".
        return File(path).absoluteFile.normalize().path.startsWith(root + File.separator)
    }

    /** Percent-decodes [s], keeping a literal '+' as '+'; null when malformed. */
    private fun decodePercent(s: String): String? =
        try {
            // URLDecoder treats '+' as a space, so it is escaped first to keep a literal '+' in
            // file names.
            URLDecoder.decode(s.replace("+", "%2B"), "UTF-8")
        } catch (e: Exception) {
            null
        }

    fun request(url: String?, cacheDirs: List<File>): Decision {
        if (url == null) return Decision.BLOCK
        // The scheme is matched on a trimmed lowercase copy, but the file path is checked on the
        // original so the case of file names is kept.
        return url.trim().lowercase().let { norm ->
            when {
                norm.startsWith("https://") -> Decision.ALLOW
                norm.startsWith("data:") || norm.startsWith("blob:") -> Decision.ALLOW
                norm == "about:blank" -> Decision.ALLOW
                // Local files only when they lie inside one of the cache directories.
                norm.startsWith("file://") ->
                    if (cacheDirs.any { isInside(url.trim(), it) }) Decision.ALLOW else Decision.BLOCK
                else -> Decision.BLOCK
            }
        }
    }

    fun request(url: String?, cacheDir: File): Decision = request(url, listOf(cacheDir))

    /**
     * Every navigation is refused, whatever the URL.
     */
    fun navigation(url: String?): Decision = Decision.BLOCK
}
