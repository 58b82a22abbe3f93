package com.brirenix.android

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import com.brirenix.android.admin.DeviceOwner
import com.brirenix.android.cloud.PlayerFront
import com.brirenix.android.core.Edition

/**
 * На экране ли плеер: MainActivity отмечает [onResume]/[onPause], остальное читается
 * из системы. Даёт вход [PlayerFront] — причину и подсказку, если плеер за кадром.
 */
internal class FrontState(
    private val context: Context,
    private val edition: Edition,
    /** Серия сбоев: автозапуск приостановлен ([com.brirenix.android.core.CrashLoopGuard]). */
    private val crashLoop: () -> Boolean = { false },
) {
    @Volatile var front = false
        private set

    @Volatile private var backgroundSinceMs: Long? = null

    fun onResume() {
        front = true
        backgroundSinceMs = null
    }

    fun onPause() {
        front = false
        backgroundSinceMs = SystemClock.elapsedRealtime()
    }

    fun input(): PlayerFront.Input {
        val owner = DeviceOwner.state(context)
        val home = context.packageManager.resolveActivity(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0,
        )?.activityInfo?.packageName == context.packageName
        return PlayerFront.Input(
            front = front,
            sdk = Build.VERSION.SDK_INT,
            overlayGranted = if (Build.VERSION.SDK_INT >= 23) Settings.canDrawOverlays(context) else null,
            defaultHome = home,
            homeEnabled = HomeAlias.isEnabled(context),
            keepFront = true,
            crashLoop = crashLoop(),
            backgroundSec = backgroundSinceMs?.let { (SystemClock.elapsedRealtime() - it) / 1000 },
            appTitle = context.getString(R.string.app_name),
            tvMenu = edition.tvOverlay,
            deviceOwner = owner.deviceOwner,
            frontGuaranteed = owner.frontGuaranteed,
        )
    }

    fun blocked(): PlayerFront.Blocked? = PlayerFront.blocked(input())

    fun hint(): String? = PlayerFront.hint(input())
}
