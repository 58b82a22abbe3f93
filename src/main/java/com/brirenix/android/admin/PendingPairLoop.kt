package com.brirenix.android.admin

import com.brirenix.android.cloud.PairResult

/**
 * Повтор отложенной привязки ([OwnerSettings.pendingPair]) на своей нити: пока
 * [PairRetry.retry] разрешает — новая попытка через [PairRetry.PAUSE_MS]; успех или
 * неповторяемый отказ снимают отложенную привязку. Нить одна на приложение.
 */
internal class PendingPairLoop(
    private val settings: OwnerSettings,
    private val pair: (String, String) -> PairResult,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    private val lock = Object()
    private var running = false
    private var wake = false

    /** Запустить повтор; идущий повтор пробует сразу, без паузы. */
    fun start() = synchronized(lock) {
        if (running) {
            wake = true
            lock.notifyAll()
        } else {
            running = true
            Thread(::loop, "pair-retry").apply { isDaemon = true }.start()
        }
    }

    /** Ждать, пока повтор не закончится. */
    fun await() = synchronized(lock) {
        while (running) lock.wait()
    }

    private fun loop() {
        while (true) {
            val again = attempt()
            synchronized(lock) {
                if (!again && !wake) {
                    running = false
                    lock.notifyAll()
                    return
                }
                if (again && !wake) lock.wait(PairRetry.PAUSE_MS)
                wake = false
            }
        }
    }

    /** Одна попытка; true — попробовать ещё. */
    private fun attempt(): Boolean {
        val p = settings.pendingPair ?: return false
        if (PairRetry.retry(pair(p.server, p.code), p.sinceMs, clock())) return true
        settings.pendingPair = null
        return false
    }
}
