/*
 * Contract for the player surface that cloud control commands drive: playback and playItem return
 * a ControlResult, capture answers through its callback, and applyKiosk defaults to doing nothing.
 */
package com.brirenix.android

import android.graphics.Bitmap

import com.brirenix.android.cloud.ControlResult
import com.brirenix.android.cloud.PlaybackAction

/**
 * Player surface that cloud control commands act on.
 */
interface PlayerScreen {
    fun reloadContent()
    fun reloadLayout()
    fun restartApp()
    fun applyKiosk() {}
    fun playback(action: PlaybackAction): ControlResult
    fun refreshOverlays()
    fun playItem(itemId: String): ControlResult
    fun capture(view: String, done: (Bitmap?, String?, String) -> Unit)
    fun applyOutput(brightness: Int?, screenOn: Boolean)
}
