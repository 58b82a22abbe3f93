/*
 * Keeps string values in a HashMap, locking on the map itself for every read and write.
 */
package com.brirenix.android.core

/** [KeyValueStore] в памяти. */
class InMemoryKeyValueStore : KeyValueStore {
    private val map = HashMap<String, String>()
    override fun getString(key: String): String? = synchronized(map) { map[key] }
    override fun putString(key: String, value: String): Boolean {
        synchronized(map) { map[key] = value }
        // Always reports success, since a map write has no failure result here.
        return true
    }
}
