package com.brirenix.android.cloud

/**
 * Ограничитель частоты записей: не больше [maxPerWindow] записей за скользящее
 * окно [windowMs]. Часы [clock] инъектируются.
 */
class LogThrottle(
    private val maxPerWindow: Int = 5,
    private val windowMs: Long = 60_000L,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    private val sent = ArrayDeque<Long>()

    /** true — слот взят (залогировать), false — в лимите (пропустить). */
    @Synchronized
    fun tryAcquire(): Boolean {
        val now = clock()
        // Entries exactly windowMs old are expired; with defaults, a write at 0 frees its slot at
        // 60000.
        while (sent.isNotEmpty() && now - sent.first() >= windowMs) sent.removeFirst()
        // A refused call records nothing, so constant retries do not extend the blocked period.
        if (sent.size >= maxPerWindow) return false
        sent.addLast(now)
        return true
    }
}
