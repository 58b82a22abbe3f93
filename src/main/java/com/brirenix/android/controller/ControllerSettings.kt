package com.brirenix.android.controller

import com.brirenix.android.core.KeyValueStore

/**
 * Пароль доступа к контроллеру в хранилище настроек; если он не задан,
 * используется заводской.
 */
class ControllerSettings(
    private val store: KeyValueStore,
) {
    /**
     * A missing or empty stored value falls back to the factory password.
     */
    fun getPassword(): String = store.getString(KEY)?.takeIf { it.isNotEmpty() } ?: "SN2008@+"

    fun setPassword(password: String?) {
        // Null is stored as an empty string, which restores the factory password.
        store.putString(KEY, password ?: "")
    }

    /** Пароль не задан — используется заводской. */
    fun isDefault(): Boolean = store.getString(KEY).isNullOrEmpty()

    companion object {
        const val KEY = "controller_password"
    }
}
