/*
 * Handles the two provisioning activity steps. The mode request returns the fully managed mode
 * together with the incoming admin extras. The policy compliance step starts guarded setup on a
 * worker thread and then the player service. Every path sets a result and finishes at once, and
 * unknown actions are cancelled.
 */
package com.brirenix.android.admin

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.os.Bundle
import android.os.PersistableBundle
import com.brirenix.android.AppLog
import com.brirenix.android.PlayerService

/**
 * Answers the provisioning mode request and runs setup on the admin policy compliance step.
 */
class ProvisioningActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val action = intent?.action
        AppLog.i(TAG, "provisioning step $action")
        when (action) {
            ACTION_GET_PROVISIONING_MODE -> {
                // Request a fully managed device.
                val result = Intent()
                    .putExtra(EXTRA_PROVISIONING_MODE, PROVISIONING_MODE_FULLY_MANAGED_DEVICE)
                // Hand the incoming admin extras back together with the chosen mode.
                runCatching {
                    // A failure while copying the extras is only logged, so the mode result is
                    // still returned.
                    PlayerAdminReceiver.adminExtras(getIntent())?.let {
                        result.putExtra(
                            DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE,
                            it.toPersistable(),
                        )
                    }
                }.onFailure { AppLog.w(TAG, "admin extras not copied", it) }
                setResult(RESULT_OK, result)
            }
            ACTION_ADMIN_POLICY_COMPLIANCE -> {
                // Setup runs on a worker thread; the activity finishes right away.
                val appContext = applicationContext
                // Arguments are read from the intent here, before the worker thread starts.
                val args = SetupArgs.fromProvisioningExtras(PlayerAdminReceiver.adminExtras(getIntent()))
                PlayerAdminReceiver.async {
                    ProvisioningGuard.applyOnce(appContext, args, "admin_policy_compliance")
                    // Started only if applyOnce returns without throwing.
                    PlayerService.start(appContext, awaitSetup = true)
                }
                // RESULT_OK is sent before setup finishes, so the result does not report whether
                // setup worked.
                setResult(RESULT_OK)
            }
            else -> setResult(RESULT_CANCELED)
        }
        finish()
    }

    /**
     * Only String, Boolean, Int, Long and Double values are copied; anything else, such as null, a
     * Float or a nested bundle, is dropped without notice, so {a=1, b=1.5f} becomes a bundle
     * holding only a.
     */
    private fun Map<String, Any?>.toPersistable(): PersistableBundle = PersistableBundle().also { b ->
        forEach { (k, v) ->
            when (v) {
                is String -> b.putString(k, v)
                is Boolean -> b.putBoolean(k, v)
                is Int -> b.putInt(k, v)
                is Long -> b.putLong(k, v)
                is Double -> b.putDouble(k, v)
            }
        }
    }

    companion object {
        private const val TAG = "BrireNix.owner"

        const val ACTION_GET_PROVISIONING_MODE = "android.app.action.GET_PROVISIONING_MODE"
        const val ACTION_ADMIN_POLICY_COMPLIANCE = "android.app.action.ADMIN_POLICY_COMPLIANCE"
        const val EXTRA_PROVISIONING_MODE = "android.app.extra.PROVISIONING_MODE"
        const val PROVISIONING_MODE_FULLY_MANAGED_DEVICE = 1
    }
}
