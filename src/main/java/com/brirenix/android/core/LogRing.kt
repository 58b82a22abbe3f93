package com.brirenix.android.core

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Кольцевой буфер недавних логов плеера с сохранением на диск ([persist])
 * и загрузкой обратно ([load]).
 */
class LogRing(
    private val capacity: Int = 300,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    private val lines = ArrayDeque<String>(capacity)

    /** true — после последнего [persist] в буфер что-то добавили. */
    @Volatile
    var dirty: Boolean = false
        private set

    /** Дописать строку. Длинные урезаются, буфер — кольцевой. */
    fun add(level: Char, tag: String, message: String) {
        // Line breaks are replaced so one entry stays one line in the saved file, which load
        // splits by line.
        val msg = message.replace('\r', ' ').replace('\n', ' ').let {
            if (it.length > MAX_LINE) it.take(MAX_LINE) + "…" else it
        }
        val line = "${stamp(clock())} $level/$tag: $msg"
        synchronized(lines) {
            // A loop rather than a single removal, so the buffer holds at most capacity lines.
            while (lines.size >= capacity) lines.removeFirst()
            lines.addLast(line)
            dirty = true
        }
    }

    fun snapshot(): List<String> = synchronized(lines) { lines.toList() }

    /** Последние строки буфера, суммарно не длиннее [maxChars] (с учётом перевода строки). */
    fun tail(maxChars: Int): List<String> = tailOf(snapshot(), maxChars)

    /**
     * Весь буфер на диск через временный файл и rename. Копия снимается под
     * блокировкой, запись идёт уже без неё. Ошибки записи глотаются.
     */
    fun persist(file: File) {
        val snap = synchronized(lines) {
            // Cleared under the same lock as the copy, so a line added afterwards sets it again
            // and is not lost.
            dirty = false
            lines.toList()
        }
        try {
            file.parentFile?.mkdirs()
            val tmp = File(file.parentFile, file.name + ".tmp")
            tmp.writeText(snap.joinToString("\n"))
            // A rename onto an existing file can fail on some file systems; the target is then
            // deleted and the rename retried.
            if (!tmp.renameTo(file)) {
                file.delete()
                tmp.renameTo(file)
            }
        } catch (_: Throwable) {
            // Сбой записи на диск не должен ронять плеер.
        }
    }

    companion object {
        /** Максимальная длина строки; длиннее — обрезается с «…». */
        const val MAX_LINE = 400

        /** Строки с конца [lines], пока суммарная длина (плюс перевод строки на каждую) не превысит [maxChars]. */
        fun tailOf(lines: List<String>, maxChars: Int): List<String> {
            val out = ArrayList<String>()
            var total = 0
            for (line in lines.asReversed()) {
                // Stops at the first line that does not fit, so the result is always a contiguous
                // tail, oldest first after reversal.
                if (total + line.length + 1 > maxChars) break
                out.add(line)
                total += line.length + 1
            }
            return out.asReversed()
        }

        /** Строки, сохранённые [persist]; при отсутствии файла или ошибке — пустой список. */
        fun load(file: File): List<String> =
            try { if (file.isFile) file.readLines() else emptyList() } catch (_: Throwable) { emptyList() }

        /**
         * A new formatter each call because SimpleDateFormat is not thread-safe and add runs from
         * many threads.
         */
        private fun stamp(ms: Long): String =
            SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(Date(ms))
    }
}
