package com.brirenix.android

import com.brirenix.android.core.CrashReport
import com.brirenix.android.core.CrashStore
import com.brirenix.android.core.LogRing

/**
 * Обработчик необработанных исключений: отчёт `java` в [store] (стек, поток, хвост журнала
 * [ring]), затем прежний обработчик — на Android он завершает процесс.
 */
internal class CrashCapture(
    private val store: CrashStore,
    private val ring: LogRing,
    private val previous: Thread.UncaughtExceptionHandler?,
    private val clock: () -> Long = { System.currentTimeMillis() },
) : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(t: Thread, e: Throwable) {
        try {
            val now = clock()
            store.write(
                CrashReport(
                    CrashStore.newId(now, "java"), "java", now, BuildConfig.VERSION_NAME,
                    "${e.javaClass.simpleName}: ${e.message ?: ""}".trim(), CrashStore.stackOf(e), t.name,
                    logTail = ring.tail(TAIL_CHARS),
                ),
            )
        } catch (_: Throwable) {
            // Отчёт не удался — процесс всё равно завершает прежний обработчик.
        }
        previous?.uncaughtException(t, e)
    }

    companion object {
        /** Сколько символов журнала уходит в отчёт. */
        const val TAIL_CHARS = 4_000
    }
}
