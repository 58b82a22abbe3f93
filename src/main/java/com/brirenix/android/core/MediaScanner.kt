/*
 * Classifies file names as video or image by their lowercase extension, and lists one directory's
 * media. scan filters the directory's files, uses kindOf to drop unsupported types, then sorts the
 * results case-insensitively by name.
 */
package com.brirenix.android.core

import java.io.File

/** Recognises media files by extension. */
object MediaScanner {
    val VIDEO_EXTENSIONS = setOf("mp4", "m4v", "mkv", "webm", "mov", "3gp", "ts")
    val IMAGE_EXTENSIONS = setOf("jpg", "jpeg", "png", "webp", "bmp", "gif")

    /** Null when the file type is unsupported. */
    fun kindOf(fileName: String): MediaKind? {
        // A name with no dot yields an empty extension and so null; "Clip.MP4" gives "mp4", which
        // is VIDEO.
        val ext = fileName.substringAfterLast('.', "").lowercase()
        return when (ext) {
            in VIDEO_EXTENSIONS -> MediaKind.VIDEO
            in IMAGE_EXTENSIONS -> MediaKind.IMAGE
            else -> null
        }
    }

    /** Lists playable media inside one directory, sorted by name. */
    fun scan(dir: File?): List<MediaEntry> {
        if (dir == null || !dir.isDirectory) return emptyList()
        // If listFiles returns null, the trailing elvis yields an empty list. Hidden dot-names,
        // empty files and ".part"/".tmp" names in any case are skipped.
        return dir.listFiles()
            ?.asSequence()
            ?.filter { it.isFile && !it.name.startsWith(".") && it.length() > 0 }
            ?.filterNot { file ->
                file.name.endsWith(".part", true) || file.name.endsWith(".tmp", true)
            }
            ?.mapNotNull { file -> kindOf(file.name)?.let { MediaEntry(file, it) } }
            ?.sortedWith(
                compareBy(String.CASE_INSENSITIVE_ORDER) { it.file.name },
            )
            ?.toList()
            ?: emptyList()
    }
}
