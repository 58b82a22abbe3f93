package com.brirenix.android.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import com.brirenix.android.BrireNixApp

/**
 * Result of a [PackageInstallerInstaller] session (action `com.brirenix.android.update.INSTALL_RESULT`):
 * a pending confirmation opens the system dialog; success or failure is logged and stored in
 * [BrireNixApp.updateState] (DONE / FAILED).
 */
class InstallResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A failure always carries its status; a result without one is a finished session.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
        val app = BrireNixApp.of(context)
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            @Suppress("DEPRECATION")
            val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
            app.agent.log("info", "Обновление: подтвердите «Установить» на экране устройства")
            context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return
        }
        val state = app.updateState
        val now = System.currentTimeMillis()
        if (status == PackageInstaller.STATUS_SUCCESS) {
            app.agent.log("info", "Обновление${state.current.version?.let { " $it" } ?: ""} установлено")
            state.set(state.current.copy(state = UpdateState.DONE, error = null, atMs = now))
        } else {
            val error = "установка не удалась: ${message ?: "код $status"}"
            app.agent.log("error", "Обновление: $error")
            state.set(state.current.copy(state = UpdateState.FAILED, error = error, atMs = now))
        }
    }
}
