package com.brirenix.android.core

import java.util.UUID

/**
 * The device's stable identity, generated once and held in [store].
 */
class DeviceIdStore(
    private val store: KeyValueStore,
    /** Produces a new ID when none valid is stored. */
    private val generator: () -> String = { UUID.randomUUID().toString() },
) {
    @Volatile private var cached: String? = null

    /**
     * Returns the stored ID if it is valid, otherwise generates, stores and
     * returns a new one.
     */
    @Synchronized
    fun getOrCreate(): String {
        // The cache skips store reads after the first call; both reads and writes happen under the
        // lock.
        cached?.let { return it }

        // A stored value that fails validation is replaced rather than returned, so a corrupt
        // entry heals on next call.
        store.getString(KEY)?.trim()?.takeIf { isValid(it) }?.let {
            cached = it
            return it
        }

        val created = generator().trim().lowercase()
        // A generator producing an invalid id fails loudly instead of persisting it; a UUID string
        // is 36 characters and passes.
        require(isValid(created)) { "generated device id is invalid: '$created'" }
        store.putString(KEY, created)
        cached = created
        return created
    }

    companion object {
        const val KEY = "device_id"

        /** 8–64 characters of `[A-Za-z0-9-]`, starting with a letter or digit. */
        private val VALID = Regex("^[A-Za-z0-9][A-Za-z0-9-]{7,63}$")

        fun isValid(id: String): Boolean = VALID.matches(id)
    }
}
