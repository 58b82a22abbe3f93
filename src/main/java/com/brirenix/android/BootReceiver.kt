package com.brirenix.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** После включения устройства запускает [PlayerService]; его тик выводит [MainActivity] на экран, если Android позволяет. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) = PlayerService.start(context)
}
