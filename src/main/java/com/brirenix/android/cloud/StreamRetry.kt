package com.brirenix.android.cloud

/**
 * Политика переподключения к живому потоку: экспоненциальная пауза от [firstMs]
 * с потолком [maxMs].
 *
 * Счётчик [attempts] — число сделанных попыток; пауза = `firstMs * 2^k`,
 * упирается в [maxMs].
 */
class StreamRetry(
    private val firstMs: Long = 1_000,
    private val maxMs: Long = 30_000,
) {
    /**
     * The counter is reset by onHealthy. It grows by one per delay requested.
     */
    var attempts = 0
        private set
    private var logged = false

    /** Пауза до очередной попытки. */
    fun nextDelayMs(): Long {
        // Сдвиг ограничен 20, чтобы не выйти за пределы Long.
        val delay = (firstMs shl attempts.coerceAtMost(20)).coerceAtMost(maxMs)
        attempts++
        return delay
    }

    /** Писать об ошибке в лог лишь один раз. */
    fun shouldLog(): Boolean = !logged.also { logged = true }

    /** Сбросить счётчик попыток. */
    fun onHealthy() { attempts = 0 }
}
