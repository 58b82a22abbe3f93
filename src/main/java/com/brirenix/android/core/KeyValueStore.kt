package com.brirenix.android.core

/**
 * Минимальный key-value контракт; [InMemoryKeyValueStore] — реализация в памяти.
 */
interface KeyValueStore {
    fun getString(key: String): String?

    /** Записать значение; true — успех. */
    fun putString(key: String, value: String): Boolean
}
