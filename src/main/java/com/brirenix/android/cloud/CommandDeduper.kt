package com.brirenix.android.cloud

/**
 * Remembers recently processed command ids and their results so a repeated
 * command is answered without being executed twice. Bounded: once more than
 * [capacity] ids are stored, the oldest inserted one is dropped.
 */
class CommandDeduper(private val capacity: Int = 256) {
    /**
     * Insertion order (accessOrder false) makes eviction drop the oldest id, even one looked up
     * recently.
     */
    private val seen = object : LinkedHashMap<String, String?>(16, 0.75f, false) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String?>?): Boolean =
            size > capacity
    }

    /** Returns true only the first time a command id is seen. */
    @Synchronized
    fun firstTime(id: String): Boolean {
        if (seen.containsKey(id)) return false
        // A null result marks a command as seen but with no result stored yet.
        seen[id] = null
        return true
    }

    @Synchronized
    fun rememberResult(id: String, encodedResult: String) {
        // Storing a result for an evicted or unknown id inserts it again as the newest entry.
        seen[id] = encodedResult
    }

    @Synchronized
    fun resultFor(id: String): String? = seen[id]
}
