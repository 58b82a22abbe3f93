package com.brirenix.android.cloud

import com.brirenix.android.core.KeyValueStore

/**
 * Per-device override for the kiosk's rotation. Absent by default — no key means no
 * local override.
 *
 * The value is a [KeyValueStore] string holding a degree value accepted by
 * [RotationResolver.isValid], or the empty string for "no override".
 */
class LocalRotationSettings(private val store: KeyValueStore) {

    /** The current local override, or null when absent or not a valid rotation. */
    fun getOverride(): Int? =
        store.getString(KEY)?.trim()?.toIntOrNull()?.takeIf { RotationResolver.isValid(it) }

    /**
     * Persist [deg] as the local override, or clear it with null. [deg] must be null or a
     * value accepted by [RotationResolver.isValid]; anything else is ignored (returns false).
     * Returns whether the write succeeded.
     */
    fun set(deg: Int?): Boolean {
        // Invalid degrees are refused before writing, so the stored value stays either empty or
        // valid.
        if (deg != null && !RotationResolver.isValid(deg)) return false
        // Clearing writes an empty string rather than removing the key; getOverride reads that as
        // null because "" does not parse as an integer.
        return store.putString(KEY, deg?.toString().orEmpty())
    }

    companion object {
        const val KEY = "rotation_local"
    }
}
