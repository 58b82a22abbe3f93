package com.brirenix.android.cloud

import java.io.File

/**
 * Free space for [dir]: the larger of usable and free space of the first folder,
 * walking up from [dir], that reports a positive value; 0 if none does.
 */
fun freeBytes(dir: File): Long {
    // Failures of any filesystem call count as 0 instead of throwing.
    runCatching { dir.mkdirs() }
    // Walking up the parent folders handles a dir that could not be created and reports no space;
    // the filesystem root ends the sequence.
    return generateSequence(dir) { it.parentFile }.firstNotNullOfOrNull { candidate ->
        val free = runCatching { maxOf(candidate.usableSpace, candidate.freeSpace) }.getOrElse { 0L }
        free.takeIf { it > 0L }
    } ?: 0L
}
