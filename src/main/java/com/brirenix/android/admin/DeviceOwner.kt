package com.brirenix.android.admin

import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.brirenix.android.AppLog
import com.brirenix.android.BrireNixApp
import com.brirenix.android.HomeAlias
import com.brirenix.android.PlayerScreen
import com.brirenix.android.cloud.PairResult

/**
 * Режим владельца устройства: политики киоска и лаунчера из [OwnerSettings], настройка из
 * SETUP-broadcast'а и provisioning (сервер, код привязки, флаги) и отложенная привязка.
 */
object DeviceOwner {
    private const val TAG = "BrireNix.owner"

    /** Живой экран плеера; приложение ставит сюда свой [BrireNixApp.screen]. */
    @Volatile var screen: () -> PlayerScreen? = { null }

    /**
     * Итог [applySetup]: pair == null — привязка не запрашивалась; pending — привязка
     * не удалась из-за сети/сервера и повторяется в фоне.
     */
    class SetupOutcome(val state: OwnerState, val pair: PairResult?, val pending: Boolean)

    fun isOwner(context: Context): Boolean =
        context.getSystemService(DevicePolicyManager::class.java)?.isDeviceOwnerApp(context.packageName) == true

    fun state(context: Context): OwnerState {
        val settings = BrireNixApp.of(context).ownerSettings
        val lockTask = context.getSystemService(ActivityManager::class.java)?.lockTaskModeState
        return OwnerState(
            isOwner(context), Build.VERSION.SDK_INT, settings.kiosk, settings.launcher,
            lockTask != null && lockTask != ActivityManager.LOCK_TASK_MODE_NONE,
        )
    }

    /**
     * Киоск → плеер в списке lock task; лаунчер → плеер домашним экраном (HOME-alias
     * включается и запоминается в [OwnerSettings.aliasByOwner]). Без владельца ничего не делает.
     */
    fun applyPolicies(context: Context) {
        if (!isOwner(context)) return
        val settings = BrireNixApp.of(context).ownerSettings
        val dpm = context.getSystemService(DevicePolicyManager::class.java)
        val admin = ComponentName(context, PlayerAdminReceiver::class.java)
        dpm.setLockTaskPackages(admin, if (settings.kiosk) arrayOf(context.packageName) else emptyArray())
        // Меню питания остаётся: перезагрузка кнопкой.
        if (settings.kiosk && Build.VERSION.SDK_INT >= 28) {
            dpm.setLockTaskFeatures(admin, DevicePolicyManager.LOCK_TASK_FEATURE_GLOBAL_ACTIONS)
        }
        if (settings.launcher) {
            if (!HomeAlias.isEnabled(context)) {
                HomeAlias.set(context, true)
                settings.aliasByOwner = true
            }
            val home = IntentFilter(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_HOME)
                addCategory(Intent.CATEGORY_DEFAULT)
            }
            dpm.addPersistentPreferredActivity(admin, home, HomeAlias.component(context))
        } else {
            dpm.clearPackagePersistentPreferredActivities(admin, context.packageName)
            if (settings.aliasByOwner) {
                HomeAlias.set(context, false)
                settings.aliasByOwner = false
            }
        }
        AppLog.i(TAG, "policies: kiosk=${settings.kiosk} launcher=${settings.launcher}")
    }

    /** Экран плеера заново проверяет lock task (на главном потоке; без экрана — ничего). */
    fun refreshScreen() {
        Handler(Looper.getMainLooper()).post { screen()?.applyKiosk() }
    }

    /**
     * Настройка: сервер, флаги киоска и лаунчера, затем привязка по коду. Сбой сети или
     * сервера оставляет [PendingPair], который повторяет [PendingPairLoop]. Блокирует.
     */
    fun applySetup(context: Context, args: SetupArgs, source: String): SetupOutcome {
        val app = BrireNixApp.of(context)
        AppLog.i(TAG, "setup ($source)")
        args.server?.let { app.agent.setServerUrl(it) }
        args.kiosk?.let { app.ownerSettings.kiosk = it }
        args.launcher?.let { app.ownerSettings.launcher = it }
        applyPolicies(context)
        refreshScreen()
        var pending = false
        val pair = args.pairCode?.let { code ->
            val server = args.server ?: app.settings.serverUrl
            val now = System.currentTimeMillis()
            app.agent.pair(server, code).also {
                pending = PairRetry.retry(it, now, now)
                app.ownerSettings.pendingPair = if (pending) PendingPair(server, code, now) else null
                if (pending) app.pairRetry.start()
            }
        }
        val state = state(context)
        app.ownerSettings.lastSetup = SetupReply.json(args, state, pair, pending)
        return SetupOutcome(state, pair, pending)
    }
}
