package com.brirenix.android.core

import android.content.Context

/**
 * Постоянный [KeyValueStore] поверх SharedPreferences `brirenix` — того же файла, что читает
 * ProvisioningGuard. [putString] пишет синхронно и возвращает результат `commit()`.
 */
class PrefsKeyValueStore(context: Context) : KeyValueStore {
    private val prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    override fun getString(key: String): String? = prefs.getString(key, null)

    override fun putString(key: String, value: String): Boolean = prefs.edit().putString(key, value).commit()

    companion object {
        const val NAME = "brirenix"
    }
}
