package com.brirenix.android.cloud

import com.brirenix.android.core.KeyValueStore

/**
 * Dedup for the cloud `display.power_off_mode` signal.
 *
 * The last mirrored mode is persisted (`power_off_mode_manifest_last`),
 * so a mode sent again unchanged is not re-applied.
 */
class ManifestPowerOffMode(private val store: KeyValueStore) {

    /** Last mode persisted by [due], or null when never applied. */
    val last: PowerOffMode?
        get() = PowerOffMode.parse(store.getString(KEY))

    /**
     * The mode to apply locally — or null when none was sent or it is
     * unchanged since the last apply.
     */
    fun due(manifestValue: PowerOffMode?): PowerOffMode? {
        // An absent mode leaves the stored value untouched, so the next sent mode is still
        // compared with the last one applied.
        val mode = manifestValue ?: return null
        if (mode == last) return null
        // Persisted before returning, so a caller that fails to apply the mode will not get it
        // again until the value changes.
        store.putString(KEY, mode.wire)
        return mode
    }

    companion object {
        const val KEY = "power_off_mode_manifest_last"

        /**
         * Extracts the mode from the manifest's display section. A
         * present-but-unrecognised value is ignored with a warning.
         */
        fun fromManifest(display: Any?, warnings: MutableList<String>): PowerOffMode? {
            // A non-map display section or a missing key is silent; only a present value that
            // fails to parse adds a warning.
            val raw = (display as? Map<*, *>)?.get("power_off_mode") ?: return null
            val mode = PowerOffMode.parse(raw)
            if (mode == null) {
                warnings += "display.power_off_mode: unsupported '$raw' ignored"
            }
            return mode
        }
    }
}
