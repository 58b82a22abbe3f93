package com.brirenix.android

import android.app.Activity
import com.brirenix.android.admin.DeviceOwner

/**
 * Киоск ([PlayerScreen.applyKiosk]): экран плеера держит lock task, пока приложение —
 * владелец устройства и киоск включён; иначе lock task снимается.
 */
internal object KioskLock : (Activity) -> Unit {
    override fun invoke(activity: Activity) {
        val s = DeviceOwner.state(activity)
        val want = s.deviceOwner && s.kiosk
        if (want && !s.lockTask) activity.startLockTask()
        if (!want && s.lockTask) activity.stopLockTask()
    }
}
