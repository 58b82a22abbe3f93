package com.brirenix.android.update

import android.content.Context
import com.brirenix.android.AppLog
import com.brirenix.android.controller.TaurusException
import com.brirenix.android.controller.TaurusTerminalApi
import java.io.File

/**
 * Silent install through the NovaStar controller service: logs in to the local Taurus service and
 * asks it to install the downloaded APK. When the service is unavailable or refuses, the install
 * goes through the [PackageInstallerInstaller] fallback.
 */
class NovaStarInstaller(
    private val context: Context,
    /**
     * Controller serial number. While it is null or empty, updates run through the
     * PackageInstaller fallback.
     */
    private val sn: () -> String?,
    private val password: () -> String,
    private val hosts: () -> List<String>,
    private val fallback: PackageInstallerInstaller,
    private val log: (level: String, msg: String) -> Unit,
    /** Порт терминальной службы контроллера. */
    private val port: Int = TaurusTerminalApi.PORT,
) : AppInstaller {

    override val method = "novastar"
    override val silent = true
    override fun downloadDir(): File = UpdateDirs.shared(context)

    /**
     * Fallback only happens if login fails or fire() throws; any other exception from prepare
     * propagates to the caller.
     */
    override fun prepare(apk: File): PreparedInstall {
        // An empty serial is treated like null, so both go straight to the PackageInstaller
        // fallback.
        val sn = this.sn().takeIf { !it.isNullOrEmpty() }
        val (api, token) = try {
            if (sn == null) throw TaurusException("серийный номер контроллера неизвестен")
            TaurusTerminalApi.loginLocal(sn, password(), hosts(),
                "BrireNix Android update", port)
        } catch (e: TaurusException) {
            // When login fails, the result is the fallback's own prepared install, so its fire and
            // precheck error are returned unchanged.
            val fb = fallback.prepare(apk)
            return if (fb.error == null) {
                log("warn", "Обновление: служба контроллера недоступна (${e.message}) — установка через Android")
                PreparedInstall(error = null, message = "служба NovaStar недоступна, ${fb.message}", fire = fb.fire)
            } else {
                PreparedInstall(error = "служба контроллера: ${e.message}; через Android: ${fb.error}")
            }
        }
        // Files under /data are made world-readable so the controller service can read them.
        if (apk.path.startsWith("/data")) UpdateDirs.worldReadable(apk)
        // This is a deferred action: nothing reaches the service until fire() runs, so a service
        // refusal surfaces only then.
        val fire = {
            try {
                api.installApp(token, apk.absolutePath, true)
                AppLog.i("BrireNix.update",
                    "NovaStar install of ${apk.absolutePath} accepted")
            } catch (e: TaurusException) {
                log("warn", "Обновление: служба NovaStar отказала (${e.message}) — установка через Android")
                // The fallback is prepared only at fire time; if its precheck fails, both reasons
                // are combined into one TaurusException for the caller.
                val fb = fallback.prepare(apk)
                if (fb.error != null) throw TaurusException("${e.message}; через Android: ${fb.error}")
                fb.fire()
            }
        }
        return PreparedInstall(error = null, message = "через NovaStar, без подтверждения", fire = fire)
    }
}
