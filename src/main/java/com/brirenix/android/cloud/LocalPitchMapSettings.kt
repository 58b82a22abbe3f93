package com.brirenix.android.cloud

import com.brirenix.android.core.KeyValueStore

/**
 * Per-device override for the LED-panel pitch map.
 *
 * The persisted format is [PitchMap.toJson] / [PitchMap.fromJson] ("" when absent). A blank
 * string resolves to absent here.
 */
class LocalPitchMapSettings(private val store: KeyValueStore) {

    /**
     * Single-entry memo of the last parse. It keys on the exact stored string, so every
     * [set] changes the key and the next read re-parses.
     */
    @Volatile
    private var cached: Pair<String, PitchMap?>? = null

    /** The current local override, or null when absent. */
    fun getOverride(): PitchMap? {
        // A missing key and a blank value both become "", which memoizes as no override.
        val raw = store.getString(KEY)?.trim().orEmpty()
        val memo = cached
        // Returning the memo skips re-parsing while the stored string is unchanged, including when
        // that string failed to parse.
        if (memo != null && memo.first == raw) return memo.second
        val map = if (raw.isEmpty()) null else PitchMap.fromJson(raw)
        // The memo is a single pair written in one assignment, so concurrent readers see either
        // the old or the new pair, never a mix.
        cached = raw to map
        return map
    }

    /**
     * Store [map] (persisting its [PitchMap.toJson] form), or clear with null.
     * Returns whether the write persisted. Does not re-render the live surface.
     */
    fun set(map: PitchMap?): Boolean = store.putString(KEY, map?.toJson().orEmpty())

    companion object {
        const val KEY = "pitch_map_local"
    }
}
