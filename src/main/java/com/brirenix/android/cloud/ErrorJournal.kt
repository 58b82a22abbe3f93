package com.brirenix.android.cloud

/**
 * A small FIFO of recent failure lines, pruned by age on read, so a past failure stays answerable
 * after the fact and expires on its own. The clock is injected.
 */
class ErrorJournal(
    private val capacity: Int = 10,
    private val ttlMs: Long = 15 * 60 * 1000L,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    private val items = ArrayDeque<Pair<Long, String>>()

    /** Record a failure (cut to 300 chars); an earlier identical line is dropped so it moves to the newest slot. */
    @Synchronized
    fun add(message: String) {
        // Removal compares the line as it is stored, cut to 300 characters, so long duplicates
        // are matched and removed too.
        val line = message.take(300)
        items.removeAll { it.second == line }
        items.addLast(clock() to line)
        // Oldest entries are evicted once the capacity is exceeded, which caps memory regardless
        // of age.
        while (items.size > capacity) items.removeFirst()
    }

    /** Live lines oldest→newest; expired entries are pruned as a side effect of reading. */
    @Synchronized
    fun recent(): List<String> {
        val now = clock()
        // Expiry happens only here; add never prunes by age, so stale lines can occupy capacity
        // until read.
        items.removeAll { now - it.first > ttlMs }
        return items.map { it.second }
    }

    @Synchronized
    fun clear() = items.clear()
}
