package com.brirenix.android.cloud

/**
 * "Ready" accumulator for one layout: reports only once every named zone has
 * completed, and exactly once.
 */
class LayoutProgress(zoneIds: Collection<String>) {
    private val pending = LinkedHashSet(zoneIds)
    private var reported = false

    val isDone: Boolean get() = pending.isEmpty()

    /**
     * Mark [zoneId] ready. Returns true EXACTLY once — on the call that drains
     * the last zone (and never for an already-reported instance).
     */
    fun complete(zoneId: String): Boolean {
        // Removing an unknown or already-completed zone does nothing, so repeated calls are
        // harmless.
        pending.remove(zoneId)
        // With no zones at all, the first call of any id reports true.
        if (pending.isEmpty() && !reported) {
            reported = true
            return true
        }
        return false
    }

    /** Zones still owing a completion. */
    fun remaining(): Set<String> = pending.toSet()
}
