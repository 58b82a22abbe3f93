package com.brirenix.android.cloud

import java.io.File

/**
 * Уборка кэша звуков: оставляет [KEEP] самых свежих по времени изменения файлов.
 * Незавершённые .part удаляются всегда.
 */
object SoundFiles {
    const val KEEP = 30

    /** Число удалённых .part плюс обрезанных звуков. */
    fun prune(dir: File, keep: Int = KEEP): Int {
        var removed = 0
        // A missing or unreadable directory yields null from listFiles, so nothing is removed and
        // 0 is returned.
        val files = dir.listFiles()?.filter { it.isFile } ?: return 0
        // A failed delete is not counted, so the result can be lower than the number of files
        // matched.
        files.filter { it.name.endsWith(".part") }.forEach { if (it.delete()) removed++ }
        // Only non-.part files count toward keep, newest first; with keep = 30 and 35 sounds, the
        // 5 oldest are deleted.
        files.filterNot { it.name.endsWith(".part") }
            .sortedByDescending { it.lastModified() }
            .drop(keep)
            .forEach { if (it.delete()) removed++ }
        return removed
    }
}
