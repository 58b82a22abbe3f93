package com.brirenix.android.admin

import android.content.Context
import com.brirenix.android.core.PrefsKeyValueStore

/**
 * Защита от повторного apply одних и тех же аргументов.
 *
 * Fingerprint применённых аргументов хранится в памяти и в SharedPreferences:
 *  - повторный вызов с тем же fingerprint'ом только переприменяет политики и обновляет экран;
 *  - новый fingerprint запоминается и запускает полный applySetup.
 */
object ProvisioningGuard {
    private const val K_DONE = "owner.provisioning_done"

    @Synchronized
    fun applyOnce(context: Context, args: SetupArgs, source: String) {
        val fingerprint = "${args.server}|${args.pairCode}|${args.kiosk}|${args.launcher}"
        val prefs = context.getSharedPreferences(PrefsKeyValueStore.NAME, Context.MODE_PRIVATE)
        // Empty args always take the re-apply branch, so they never overwrite a stored
        // fingerprint.
        if (!args.isEmpty && fingerprint != lastFingerprint &&
            prefs.getString(K_DONE, null) != fingerprint
        ) {
            lastFingerprint = fingerprint
            // commit() writes synchronously, so the fingerprint is stored before applySetup runs
            // and a repeat after a restart is still detected.
            prefs.edit().putString(K_DONE, fingerprint).commit()
            DeviceOwner.applySetup(context, args, source)
        } else {
            DeviceOwner.applyPolicies(context)
            DeviceOwner.refreshScreen()
        }
    }

    /**
     * Checked before prefs, so a repeat call in the same process skips the disk read.
     */
    private var lastFingerprint: String? = null
}
