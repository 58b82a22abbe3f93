package com.brirenix.android.admin

import com.brirenix.android.core.KeyValueStore

/**
 * Device Owner settings kept in the key-value store; flags are stored as "1" / "0".
 */
class OwnerSettings(private val store: KeyValueStore) {

    /**
     * A missing key reads as false, the same as "0"; any value other than "1" is false too.
     */
    var kiosk: Boolean
        get() = store.getString(K_KIOSK) == "1"
        set(value) { store.putString(K_KIOSK, if (value) "1" else "0") }

    /**
     * Same "1" / "0" encoding as kiosk; unset means false.
     */
    var launcher: Boolean
        get() = store.getString(K_LAUNCHER) == "1"
        set(value) { store.putString(K_LAUNCHER, if (value) "1" else "0") }

    var aliasByOwner: Boolean
        get() = store.getString(K_ALIAS) == "1"
        set(value) { store.putString(K_ALIAS, if (value) "1" else "0") }

    /** A pairing code that is still waiting to be completed; cleared by storing an empty string. */
    var pendingPair: PendingPair?
        get() = store.getString(K_PENDING)?.let { PendingPair.decode(it) }
        set(value) { store.putString(K_PENDING, value?.encode().orEmpty()) }

    /** Last recorded setup report. */
    var lastSetup: String
        get() = store.getString(K_LAST).orEmpty()
        set(value) { store.putString(K_LAST, value) }

    /**
     * Changing these key strings orphans values already stored under the old names.
     */
    companion object {
        private const val K_KIOSK = "owner.kiosk"
        private const val K_LAUNCHER = "owner.launcher"
        private const val K_ALIAS = "owner.alias_by_owner"
        private const val K_PENDING = "owner.pending_pair"
        private const val K_LAST = "owner.last_setup"
    }
}
