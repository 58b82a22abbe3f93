package com.brirenix.android.admin

import android.app.Activity
import android.os.Bundle
import com.brirenix.android.AppLog
import com.brirenix.android.PlayerService

/**
 * Последний шаг provisioning-flow: в фоне применяем политики Device Owner
 * и запускаем плеер, затем сразу закрываемся с RESULT_OK.
 */
class ProvisioningDoneActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppLog.i("BrireNix.owner", "provisioning successful (activity)")
        // The application context is captured because the background work can outlive this
        // activity, which finishes immediately.
        val ctx = applicationContext
        PlayerAdminReceiver.async {
            DeviceOwner.applyPolicies(ctx)
            PlayerService.start(ctx, true)
        }
        // The result is set before any policy work runs, so RESULT_OK only reports that the flow
        // reached this step.
        setResult(Activity.RESULT_OK)
        finish()
    }
}
