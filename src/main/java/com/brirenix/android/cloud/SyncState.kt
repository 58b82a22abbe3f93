/*
 * Keeps process-wide sync status in volatile fields and combines it with config and clock readings
 * into an ordered status map.
 */
package com.brirenix.android.cloud

object SyncState {
    @Volatile var active: Boolean = false
    @Volatile var driftMs: Long? = null
    @Volatile var error: String? = null

    /**
     * Returns null without a config, and reports drift only while active.
     */
    fun statusField(config: SyncConfig?, time: TimeSync?): Map<String, Any?>? {
        if (config == null) return null
        return linkedMapOf(
            "group_id" to config.groupId,
            "offset_ms" to time?.offsetMs(),
            "rtt_ms" to time?.rttMs(),
            "drift_ms" to driftMs.takeIf { active },
            "active" to active,
            "error" to error,
        )
    }
}
