/*
 * Draws a remote-control menu and an info panel as two TextViews over MainActivity. onKey passes
 * key down and up events to OverlayKeyLogic. A SELECT result runs the highlighted TvMenuItem, and
 * any other non-NONE result only redraws. Each select and redraw reads a fresh TvMenuState, so
 * labels and toggles follow the app's current settings. The info panel with addresses and PIN
 * depends only on infoShown, so it stays visible after the menu closes. Removing the device owner
 * takes two OK presses, tracked by ownerConfirm.
 */
package com.brirenix.android

import android.app.admin.DevicePolicyManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.brirenix.android.admin.DeviceOwner
import com.brirenix.android.cloud.BrightnessMode
import com.brirenix.android.cloud.RotationResolver
import com.brirenix.android.cloud.StatusFields
import com.brirenix.android.tv.BrightnessToggle
import com.brirenix.android.tv.OverlayAction
import com.brirenix.android.tv.OverlayKeyLogic
import com.brirenix.android.tv.TvMenu
import com.brirenix.android.tv.TvMenuItem
import com.brirenix.android.tv.TvMenuState

/**
 * TV: меню пульта поверх плеера. Клавиши разбирает [OverlayKeyLogic] (долгое OK или
 * Menu открывают), подписи даёт [TvMenu], OK на пункте выполняет его действие.
 * Отдельно, и после закрытия меню, может висеть строка с адресом настройки и PIN.
 */
internal class TvMenuPanel(private val activity: MainActivity) {
    private val app = BrireNixApp.of(activity)
    /**
     * logic.selected is used as an index into TvMenu.ITEMS, so the logic is sized with that list's
     * count.
     */
    private val logic = OverlayKeyLogic(itemCount = TvMenu.ITEMS.size)
    private var infoShown = false
    /**
     * Set to true by the first OK on OWNER. Any later key result other than SELECT clears it
     * again.
     */
    private var ownerConfirm = false
    /**
     * panel() adds each view to the activity while this object is being built. Both panels start
     * hidden.
     */
    private val menu = panel(Gravity.CENTER)
    private val info = panel(Gravity.TOP or Gravity.END)

    /** Клавиша пульта; true — меню съело событие. */
    fun onKey(e: KeyEvent): Boolean {
        // Only down and up events reach the logic. Other key actions are returned as not consumed.
        val r = when (e.action) {
            KeyEvent.ACTION_DOWN -> logic.onKeyDown(e.keyCode, e.repeatCount, e.eventTime)
            KeyEvent.ACTION_UP -> logic.onKeyUp(e.keyCode, e.eventTime)
            else -> return false
        }
        // Moving, opening or closing the menu cancels a pending owner confirmation.
        if (r.action != OverlayAction.SELECT) ownerConfirm = false
        if (r.action == OverlayAction.SELECT) select(TvMenu.ITEMS[logic.selected])
        // A NONE result leaves both panels unchanged.
        if (r.action != OverlayAction.NONE) show()
        return r.consumed
    }

    /**
     * Each call rebuilds the whole state, including a full layout resolve for the effective
     * rotation. overlayGranted is null below API 29.
     */
    fun state(): TvMenuState {
        val owner = DeviceOwner.state(app)
        return TvMenuState(
            localRotation = app.rotation.getOverride(),
            effectiveRotation = ScreenLayout.resolve(app).rotation.degrees,
            infoShown = infoShown,
            overlayGranted = if (Build.VERSION.SDK_INT >= 29) Settings.canDrawOverlays(app) else null,
            homeEnabled = HomeAlias.isEnabled(app),
            brightnessMode = app.control.brightnessMode,
            systemBrightnessAllowed = app.control.canWriteSystem(),
            powerOffMode = app.control.powerOffMode,
            deviceOwner = owner.deviceOwner,
            kiosk = owner.kiosk,
            ownerConfirm = ownerConfirm,
        )
    }

    private fun select(item: TvMenuItem) {
        // The state is taken before acting, so every toggle flips the value it had at the moment
        // of the press.
        val s = state()
        when (item) {
            TvMenuItem.ROTATION -> {
                // The next local override is computed from the current one, and reloadLayout
                // applies it to the screen.
                app.rotation.set(RotationResolver.nextLocal(s.localRotation))
                activity.reloadLayout()
            }
            TvMenuItem.INFO -> infoShown = !infoShown
            TvMenuItem.OVERLAY_PERMISSION ->
                open(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${app.packageName}")))
            TvMenuItem.HOME -> HomeAlias.set(app, !s.homeEnabled)
            TvMenuItem.HOME_CHOOSER -> open(Intent(Settings.ACTION_HOME_SETTINGS))
            // TvMenu.brightnessToggle chooses the action from the state. OPEN_PERMISSION changes
            // no mode and passes true as the third argument.
            TvMenuItem.BRIGHTNESS -> when (TvMenu.brightnessToggle(s)) {
                BrightnessToggle.TO_WINDOW -> app.control.setDisplay(BrightnessMode.WINDOW, null, false)
                BrightnessToggle.TO_SYSTEM -> app.control.setDisplay(BrightnessMode.SYSTEM, null, false)
                BrightnessToggle.OPEN_PERMISSION -> app.control.setDisplay(null, null, true)
            }
            // This advances the power-off mode to its next value and leaves the brightness mode as
            // null.
            TvMenuItem.POWER_OFF -> app.control.setDisplay(null, s.powerOffMode.next(), false)
            // Without device-owner status, both KIOSK and OWNER do nothing.
            TvMenuItem.KIOSK -> if (s.deviceOwner) {
                app.ownerSettings.kiosk = !s.kiosk
                DeviceOwner.applyPolicies(app)
                DeviceOwner.refreshScreen()
            }
            TvMenuItem.OWNER -> if (s.deviceOwner) {
                // First press: ownerConfirm is false, nothing is cleared, and it becomes true.
                // Second press: it is true, so the owner is cleared, and it becomes false.
                if (s.ownerConfirm) {
                    @Suppress("DEPRECATION")
                    app.getSystemService(DevicePolicyManager::class.java).clearDeviceOwnerApp(app.packageName)
                    DeviceOwner.refreshScreen()
                }
                ownerConfirm = !s.ownerConfirm
            }
            TvMenuItem.RESTART -> activity.restartApp()
            TvMenuItem.CLOSE -> logic.close()
        }
    }

    private fun show() {
        val s = state()
        // The menu text is rebuilt even while hidden, so it is already up to date when the menu
        // next opens.
        menu.visibility = if (logic.visible) View.VISIBLE else View.GONE
        menu.text = buildString {
            TvMenu.ITEMS.forEachIndexed { i, item ->
                appendLine((if (i == logic.selected) "▶ " else "   ") + TvMenu.label(item, s))
            }
            append(TvMenu.HINT)
        }
        info.visibility = if (infoShown) View.VISIBLE else View.GONE
        // The info text has one line per local IP, formatted by OverlayUrl, followed by a PIN
        // line.
        info.text = StatusFields.localIps(app.snapshot()).joinToString("\n") { OverlayUrl(it) } + "\nPIN ${app.pin.pin()}"
    }

    private fun open(intent: Intent) {
        // If no activity handles the intent, only a warning is logged and the menu stays as it is.
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            AppLog.w(TAG, "нет экрана настроек ${intent.action}")
        }
    }

    /**
     * Text size is in sp and padding in pixels. The gravity places the panel inside the activity's
     * content frame.
     */
    private fun panel(gravity: Int): TextView = TextView(activity).apply {
        setTextColor(Color.WHITE)
        setBackgroundColor(0xE0202020.toInt())
        textSize = 20f
        setPadding(32, 24, 32, 24)
        visibility = View.GONE
        // addContentView places the panel above the existing content, so it draws over the player.
        activity.addContentView(this, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity))
    }

    companion object {
        private const val TAG = "BrireNix"
    }
}
