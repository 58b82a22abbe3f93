package com.brirenix.android.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.provider.Settings
import com.brirenix.android.AppLog
import java.io.File

/**
 * Installs through Android's session-based PackageInstaller.
 *
 * [PreparedInstall.error] reports only what [precheck] finds in advance; the result of the
 * commit itself is delivered later to [InstallResultReceiver].
 */
class PackageInstallerInstaller(
    private val context: Context,
    /** Whether we are Device Owner: the commit goes through without the system dialog. */
    private val deviceOwner: () -> Boolean = { false },
) : AppInstaller {

    override val method = "package_installer"
    override val silent: Boolean
        get() = runCatching { deviceOwner() }.getOrDefault(false)
    override fun downloadDir(): File = UpdateDirs.private(context)

    /**
     * A precondition the user can fix in advance, as a message for the user; `null` when
     * commit() may be called.
     */
    override fun precheck(): String? = when {
        // In silent mode the commit goes through without the system dialog, so the unknown-sources
        // permission is not checked.
        silent -> null
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> {
            val pm = context.packageManager
            if (!pm.canRequestPackageInstalls()) {
                "установка из этого источника не разрешена: на устройстве откройте " +
                    "Настройки → Приложения → «${appLabel()}» → «Установка неизвестных " +
                    "приложений» и включите разрешение (или обновите вручную из «Загрузок»)"
            } else null
        }
        else -> {
            // pre-Oreo: the system setting
            val unknown = runCatching {
                // If the setting is missing or unreadable, the result is null and the install is
                // allowed; only an explicit 0 blocks it.
                Settings.Secure.getInt(context.contentResolver, Settings.Secure.INSTALL_NON_MARKET_APPS)
            }.getOrNull()
            if (unknown == 0) {
                "на устройстве запрещена установка из неизвестных источников: " +
                    "Настройки → Безопасность → «Неизвестные источники» " +
                    "(или обновите вручную из «Загрузок»)"
            } else null
        }
    }

    override fun prepare(apk: File): PreparedInstall {
        // A precheck message stops preparation; the returned handle keeps the default no-op fire.
        precheck()?.let { return PreparedInstall(error = it) }
        val fire: () -> Unit = { commit(apk) }
        return if (silent) PreparedInstall(error = null, message = "без подтверждения (владелец устройства)", fire = fire)
        else PreparedInstall(error = null, message = "подтвердите «Установить» на экране устройства", fire = fire)
    }

    // The result is asynchronous: returning normally means only that the session was committed,
    // not that the install succeeded.
    private fun commit(apk: File) {
        val installer: PackageInstaller = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(context.packageName)
        // The session size comes from the file length; the same length bounds the single
        // "base.apk" write.
        params.setSize(apk.length())
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From API 31, this asks the system to skip the confirmation prompt where policy
            // allows it; on older APIs the prompt depends only on device-owner status.
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
        }
        val sessionId = installer.createSession(params)
        installer.openSession(sessionId).use { session ->
            session.openWrite("base.apk", 0, apk.length()).use { out ->
                apk.inputStream().use { it.copyTo(out, 64 * 1024) }
                // fsync makes sure the copied bytes reach storage before the session is committed.
                session.fsync(out)
            }
            val intent = Intent(context, InstallResultReceiver::class.java)
                .setAction("com.brirenix.android.update.INSTALL_RESULT")
            // The system fills the install result into the intent, so it must be mutable on API 31+.
            val mutability =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
            // Using the session id as the request code gives each session its own PendingIntent,
            // so FLAG_UPDATE_CURRENT does not overwrite another pending result.
            val pi = PendingIntent.getBroadcast(
                context, sessionId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or mutability,
            )
            session.commit(pi.intentSender)
        }
        AppLog.i("BrireNix.update", "PackageInstaller session $sessionId committed (${apk.length()} B)")
    }

    /** Human-readable app name for user messages; the package name if the label can't be loaded. */
    private fun appLabel(): String = runCatching {
        context.applicationInfo.loadLabel(context.packageManager).toString()
    }.getOrElse { context.packageName }
}
