package com.brirenix.android.update

import android.content.Context
import java.io.File

/** Staging directories for update downloads. */
internal object UpdateDirs {

    /** App-private staging directory. */
    fun private(context: Context): File =
        File(context.filesDir, "update").apply { mkdirs() }

    /**
     * The first writable staging directory: the shared-storage root, then
     * Downloads, then the app-specific external files dir. Falls back to the
     * private dir, made world-readable.
     */
    fun shared(context: Context): File {
        val candidates = listOfNotNull(
            runCatching { File(android.os.Environment.getExternalStorageDirectory(), "brirenix/update") }.getOrNull(),
            runCatching {
                File(android.os.Environment.getExternalStoragePublicDirectory(
                    android.os.Environment.DIRECTORY_DOWNLOADS), "brirenix-update")
            }.getOrNull(),
            runCatching { context.getExternalFilesDir("update") }.getOrNull(),
        )
        return candidates.firstOrNull { runCatching { it.mkdirs(); File(it, ".write_probe").apply { writeText("ok") }.delete() }.isSuccess }
            ?: private(context).also { worldReadable(it) }
    }

    /** Usable bytes on [dir]'s volume. */
    fun freeBytes(dir: File): Long = maxOf(
        com.brirenix.android.cloud.freeBytes(dir),
        runCatching { android.os.StatFs(dir.path).let { it.availableBlocksLong * it.blockSizeLong } }.getOrElse { 0L },
    )

    /**
     * Makes [f] world-readable and sets the world-executable bit on its
     * directories under `/data`, up to the parent of the `files` dir, so other
     * apps can traverse to it. Never throws.
     */
    fun worldReadable(f: File) {
        runCatching {
            f.setReadable(true, false)
            var cursor: File? = if (f.isDirectory) f else f.parentFile
            while (cursor != null && cursor.path.startsWith("/data")) {
                cursor.setExecutable(true, false)
                if (cursor.name == "files") {
                    // Also admit traversal of the app's data dir.
                    cursor.parentFile?.setExecutable(true, false)
                    break
                }
                cursor = cursor.parentFile
            }
        }
    }

}
