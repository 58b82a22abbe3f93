package com.brirenix.android

import android.os.Handler
import android.os.SystemClock
import com.brirenix.android.cloud.ZoneTimer

/**
 * [ZoneTimer] на [handler]: одна ожидающая задача на движок. [post] сначала снимает
 * ожидающую, иначе устаревшая граница (resync, onShown в sync-режиме перевзводят без cancel)
 * сработала бы раньше новой.
 */
class HandlerZoneTimer(private val handler: Handler) : ZoneTimer {
    private var pending: Runnable? = null

    override fun elapsedMs(): Long = SystemClock.elapsedRealtime()

    override fun wallMs(): Long = System.currentTimeMillis()

    override fun post(delayMs: Long, fire: () -> Unit) {
        cancel()
        val task = object : Runnable {
            override fun run() {
                // Cleared before firing, so a post from inside fire is not cancelled by this task.
                if (pending === this) pending = null
                fire()
            }
        }
        pending = task
        handler.postDelayed(task, delayMs)
    }

    override fun cancel() {
        pending?.let { handler.removeCallbacks(it) }
        pending = null
    }
}
