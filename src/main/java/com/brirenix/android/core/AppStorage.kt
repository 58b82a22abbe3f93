package com.brirenix.android.core

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * A storage location that is chosen once and then remembered.
 *
 * ## The rule
 *
 *   1. If a location has already been chosen, use it. Do not re-measure.
 *   2. On the first run only, wait up to {@code waitMs} for external storage. If it does
 *      not become usable, choose internal memory.
 *   3. If it does become usable, choose whichever location has MORE data on it; on a tie,
 *      {@code preferExternal} decides.
 *   4. When the saved choice is external but it does not become usable in time, use
 *      internal memory for this run without changing the saved choice.
 *
 * ## Threading
 *
 * {@link #prepare} blocks while waiting and MUST be called off the main thread.
 */
class AppStorage(
    /** Used in the key of the saved choice and in log lines. */
    val name: String,
    private val store: KeyValueStore,

    /** The private, always-present fallback. */
    val internal: File,

    /** Null when there is no external directory. Resolved on each use because the
     *  answer can change. */
    private val external: () -> File?,

    /** "Can we actually use this directory right now?" */
    private val externalUsable: (File) -> Boolean,

    /** Tie-breaker for the first choice when both locations hold the same amount of
     *  data. */
    private val preferExternal: Boolean,

    private val log: (String) -> Unit = {},
    private val clock: () -> Long = System::currentTimeMillis,
    private val sleep: (Long) -> Unit = Thread::sleep,

    /** Poll interval while waiting for external to mount. */
    private val pollMs: Long = 1_000L,
) {
    // The wire values are what the store holds. Changing one makes saved() return null, and the
    // first choice is then made again.
    enum class Kind(val wire: String, val ru: String) {
        INTERNAL("internal", "внутренняя память"),
        EXTERNAL("external", "внешняя память (Android/data)"),
    }

    data class Decision(
        val dir: File,
        val kind: Kind,
        /** False when this is a temporary fallback to internal memory and the saved
         *  choice stays unchanged. */
        val persisted: Boolean,
        val reason: String,
        val waitedMs: Long,
    ) {
        fun toMap(): Map<String, Any> = linkedMapOf(
            "location" to kind.wire,
            "path" to dir.path,
            "persisted" to persisted,
            "reason" to reason,
            "waited_sec" to waitedMs / 1000,
        )
    }

    private val key = "storage.$name"

    /** Once non-null it is final. Volatile because it is read from other threads while
     *  {@link #prepare} runs. */
    @Volatile var decision: Decision? = null
        private set

    /** Released by {@link #prepare} once the decision is set. */
    private val latch = CountDownLatch(1)

    /** Where files go: the decision if made, else the saved external directory, else
     *  internal memory. */
    val current: File
        get() {
            decision?.let { return it.dir }
            // Before a decision exists, a saved external directory is returned without checking
            // whether it is usable.
            if (saved() == Kind.EXTERNAL) external()?.let { return it }
            return internal
        }

    val ready: Boolean get() = decision != null

    /** Where we are already recorded to be. */
    fun saved(): Kind? = when (store.getString(key)) {
        Kind.INTERNAL.wire -> Kind.INTERNAL
        Kind.EXTERNAL.wire -> Kind.EXTERNAL
        else -> null
    }

    /** Every other place this data may have been written, excluding {@link #current}. */
    fun alternates(): List<File> {
        val currentDir = current.absoluteFile
        // distinct() and the filter drop duplicates when the external directory resolves to the
        // same absolute path as internal memory or as current.
        return listOfNotNull(internal, external()).map { it.absoluteFile }.filter { it != currentDir }.distinct()
    }

    /**
     * Run the decision once. Blocks while waiting for external storage — call it off
     * the main thread. Safe to call again: a second call returns the saved answer
     * immediately and writes nothing.
     */
    @Synchronized
    fun prepare(waitMs: Long): Decision {
        // Together with @Synchronized, this makes a concurrent second caller wait and then return
        // the same decision.
        decision?.let { return it }
        val started = clock()
        val extDir = external()
        val saved = saved()

        val result = when (saved) {
            Kind.INTERNAL -> Decision(internal, Kind.INTERNAL, true, "сохранённый выбор", 0)

            // The saved choice wins; if external does not mount in time, internal is
            // used for now and the saved choice is left as it is.
            Kind.EXTERNAL -> if (waitForExternal(extDir, started, waitMs)) {
                val w = clock() - started
                // The wait is reported only if at least one poll interval passed, that is, only if
                // external storage was not usable on the first check.
                val reason = if (w >= pollMs) "сохранённый выбор (ждали подключения " + (w / 1000) + " с)" else "сохранённый выбор"
                Decision(checkNotNull(extDir), Kind.EXTERNAL, true, reason, w)
            } else {
                val reason = "внешняя память не подключилась за ${(clock() - started) / 1000} с — " +
                    "временно внутренняя, выбор не изменён"
                // Nothing is written to the store here, so the saved EXTERNAL choice is tried
                // again on the next run.
                Decision(internal, Kind.INTERNAL, false, reason, clock() - started)
            }

            null -> {
                val usable = waitForExternal(extDir, started, waitMs)
                val w = clock() - started
                // bytes() counts the data already stored in each directory, so the first choice
                // follows the data. An unusable external directory counts as 0 and can never win.
                val extBytes = if (usable) bytes(checkNotNull(extDir)) else 0L
                val intBytes = bytes(internal)
                val pick = when {
                    !usable -> Kind.INTERNAL
                    extBytes > intBytes -> Kind.EXTERNAL
                    intBytes > extBytes -> Kind.INTERNAL
                    preferExternal -> Kind.EXTERNAL
                    else -> Kind.INTERNAL
                }
                // The first choice is saved even when external storage never became usable. Later
                // runs then take the INTERNAL branch and never wait for external storage again.
                store.putString(key, pick.wire)
                val reason = when {
                    !usable && extDir != null -> "первый выбор: внешняя память недоступна"
                    !usable -> "первый выбор: внешней памяти нет"
                    extBytes == intBytes -> "первый выбор: выбор по умолчанию"
                    else -> "первый выбор: здесь больше данных (" + mb(maxOf(extBytes, intBytes)) + " МБ)"
                }
                val dir = if (pick == Kind.EXTERNAL) checkNotNull(extDir) else internal
                Decision(dir, pick, true, reason, w)
            }
        }

        // A failure to create the directory does not stop the decision from being recorded.
        runCatching { result.dir.mkdirs() }
        // The decision is set before countDown(), so a thread released by await() sees it as
        // non-null.
        decision = result
        // Release waiters only after the answer is visible.
        latch.countDown()
        log("storage $name: ${result.kind.wire} ${result.dir.path} — ${result.reason}")
        return result
    }

    /**
     * Move every direct child file that {@code accept} takes from the alternate
     * directories into the decided directory, then report what happened.
     *
     * Takes an allow-list rather than moving whole directories, so files it does not
     * recognise are left alone.
     */
    fun migrate(
        accept: (File) -> Boolean,
        /** Free bytes on the target directory. Checked per file. */
        freeBytes: (File) -> Long,
        reserveBytes: Long = 50L shl 20,
    ): Migration {
        // Before prepare() has run, nothing is moved.
        val target = decision?.dir ?: return Migration(0, 0, 0, listOf("не выбрано хранилище"))
        var files = 0
        var bytes = 0L
        var deleted = 0
        val errors = ArrayList<String>()
        for (src in alternates()) {
            // Any alternate other than internal memory is used only if it is usable
            // right now.
            if (src != internal.absoluteFile && runCatching { externalUsable(src) }.getOrDefault(false).not()) continue
            val children = runCatching { src.listFiles()?.toList() }.getOrNull().orEmpty()
                .filter { it.isFile && accept(it) }
            for (f in children) {
                val to = File(target, f.name)
                try {
                    // A file of the same size already at the destination is a
                    // duplicate: the source copy is deleted.
                    if (to.isFile && to.length() == f.length()) {
                        if (f.delete()) deleted++
                        continue
                    }
                    // Free space is re-checked per file; a non-positive answer skips
                    // the check.
                    val free = freeBytes(target)
                    // With 100 MB free and the default 50 MB reserve, a 60 MB file is skipped
                    // because 100 - 50 < 60. A 40 MB file is moved.
                    if (free > 0 && free - reserveBytes < f.length()) {
                        errors.add(f.name + ": мало места")
                        continue
                    }
                    moveFile(f, to)
                    files++
                    bytes += to.length()
                } catch (e: IOException) {
                    errors.add(f.name + ": " + e.message)
                }
            }
        }
        if (files > 0 || deleted > 0 || errors.isNotEmpty()) {
            log(
                "storage $name: перенесено $files файл(ов), ${mb(bytes)} МБ в ${target.path}" +
                    (if (deleted > 0) ", удалено дублей $deleted" else "") +
                    (if (errors.isNotEmpty()) ", не перенесено ${errors.size}: ${errors.take(3).joinToString("; ")}" else ""),
            )
        }
        return Migration(moved = files, bytes = bytes, duplicatesDeleted = deleted, errors = errors)
    }

    data class Migration(
        val moved: Int,
        val bytes: Long,
        val duplicatesDeleted: Int,
        val errors: List<String>,
    )

    /** Block until prepare() has answered, or the bound passes. */
    fun await(timeoutMs: Long): Boolean = decision != null || latch.await(timeoutMs, TimeUnit.MILLISECONDS)

    companion object {
        /** The wait for external storage: longer during the first five minutes of
         *  uptime. */
        fun waitMsFor(uptimeMs: Long): Long = if (uptimeMs < 5L * 60 * 1000) 90_000L else 10_000L

        /** Bytes of regular files directly in `dir`. Never throws. */
        fun bytes(dir: File): Long = runCatching { dir.listFiles()?.filter { it.isFile }?.sumOf { it.length() } ?: 0L }
            .getOrDefault(0L)

        /**
         * Move by rename; if that fails, copy to a temporary file beside the target,
         * verify its size, rename it into place and only then delete the source.
         */
        @Throws(IOException::class)
        fun moveFile(src: File, target: File) {
            target.parentFile?.mkdirs()
            // The existing target is removed first so that the rename and the copy path both have
            // an empty slot to fill.
            if (target.exists() && !target.delete()) throw IOException("не удалось заменить ${target.name}")
            if (src.renameTo(target)) return
            // The temporary file sits in the target's directory, so the final rename stays on the
            // same volume. Its leading dot marks it as unfinished.
            val tmp = File(target.parentFile, ".${target.name}.migrating")
            try {
                FileInputStream(src).use { inp ->
                    FileOutputStream(tmp).use { out -> inp.copyTo(out, 256 * 1024) }
                }
                if (tmp.length() != src.length()) throw IOException("размер ${tmp.length()} != ${src.length()}")
                if (!tmp.renameTo(target)) throw IOException("не удалось переименовать")
            } catch (e: IOException) {
                tmp.delete()
                throw e
            }
            // The source is deleted only after the target is in place. The delete result is
            // ignored, so if it fails, both copies remain.
            src.delete()
        }

        /**
         * Integer division truncates, so 1.5 MB of bytes reports as 1.
         */
        private fun mb(b: Long) = b / (1024 * 1024)
    }

    private fun waitForExternal(dir: File?, started: Long, waitMs: Long): Boolean {
        if (dir == null) return false
        while (true) {
            if (runCatching { externalUsable(dir) }.getOrDefault(false)) return true
            // Usability is tested before the deadline, so a waitMs of 0 still checks once. The
            // total wait can exceed waitMs by up to one pollMs.
            if (clock() - started >= waitMs) return false
            sleep(pollMs)
        }
    }
}
