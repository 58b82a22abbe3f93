/*
 * Reacts to device admin broadcasts: enabling applies the owner policies and refreshes the screen,
 * and either provisioning broadcast runs one guarded setup pass and then starts the player
 * service. Work runs on short-lived threads through async, and the provisioning path holds the
 * broadcast open with goAsync until that thread ends. The companion helpers are also used by the
 * provisioning activity.
 */
package com.brirenix.android.admin

import android.app.admin.DevicePolicyManager
import android.app.admin.DeviceAdminReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Parcelable
import android.os.PersistableBundle
import com.brirenix.android.AppLog
import com.brirenix.android.PlayerService

/**
 * Device admin receiver: applies the owner policies when enabled and hands off setup after
 * provisioning.
 */
class PlayerAdminReceiver : DeviceAdminReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Provisioning success is handled here; every other action goes to DeviceAdminReceiver.
        when (intent.action) {
            ACTION_PROVISIONING_SUCCESSFUL ->
                provisioned(context, intent, "provisioning_successful")
            else -> super.onReceive(context, intent)
        }
    }

    override fun onEnabled(context: Context, intent: Intent) {
        AppLog.i(TAG, "device admin enabled (owner=${DeviceOwner.isOwner(context)})")
        // Policies are applied before the screen refresh so the refresh sees them; the application
        // context is passed because the receiver's own context should not outlive the broadcast.
        async {
            DeviceOwner.applyPolicies(context.applicationContext)
            DeviceOwner.refreshScreen()
        }
    }

    override fun onDisabled(context: Context, intent: Intent) {
        AppLog.i(TAG, "device admin disabled")
        DeviceOwner.refreshScreen()
    }

    override fun onProfileProvisioningComplete(context: Context, intent: Intent) {
        provisioned(context, intent, "provisioning_complete")
    }

    override fun onLockTaskModeEntering(context: Context, intent: Intent, pkg: String) {
        AppLog.i(TAG, "lock task mode on ($pkg)")
    }

    override fun onLockTaskModeExiting(context: Context, intent: Intent) {
        AppLog.i(TAG, "lock task mode off")
    }

    /**
     * Shared by both provisioning callbacks; source only labels the log line and the guarded setup
     * call.
     */
    private fun provisioned(context: Context, intent: Intent, source: String) {
        val applicationContext = context.applicationContext
        val admin = adminExtras(intent)
        // Only the sorted key names are logged, not their values.
        AppLog.i(TAG, "provisioned ($source), admin extras: ${admin?.keys?.sorted() ?: "none"}")
        // Keep the broadcast alive until setup on the worker thread has finished.
        val result = goAsync()
        async {
            try {
                ProvisioningGuard.applyOnce(
                    applicationContext,
                    SetupArgs.fromProvisioningExtras(admin),
                    source,
                )
                // Reached only if applyOnce returns normally; if it throws, the service is not
                // started and async logs the failure.
                PlayerService.start(applicationContext, awaitSetup = true)
            } finally {
                // Runs on success and failure alike, so the pending broadcast is always released.
                result.finish()
            }
        }
    }

    companion object {
        private const val TAG = "BrireNix.owner"

        const val ACTION_PROVISIONING_SUCCESSFUL =
            "android.app.action.PROVISIONING_SUCCESSFUL"

        /** Runs [block] on a short-lived thread; logs instead of crashing on failure. */
        fun async(block: () -> Unit) {
            // Each call starts its own thread, so two calls have no ordering between them.
            Thread({
                runCatching(block).onFailure { AppLog.w(TAG, "owner task failed", it) }
            }, "owner-setup").start()
        }

        /** Reads the provisioning admin extras bundle as a map (typed lookup on API 33+). */
        fun adminExtras(intent: Intent?): Map<String, Any?>? {
            // On API 33+ the typed lookup returns null for a value of another type; older releases
            // get the same null from the as? cast.
            val bundle: PersistableBundle? = if (Build.VERSION.SDK_INT >= 33) {
                intent?.getParcelableExtra(
                    DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE,
                    PersistableBundle::class.java,
                )
            } else {
                @Suppress("DEPRECATION")
                intent?.getParcelableExtra<Parcelable>(
                    DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE,
                ) as? PersistableBundle
            }
            if (bundle == null) return null
            return bundle.keySet().associateWith { bundle.get(it) }
        }
    }
}
