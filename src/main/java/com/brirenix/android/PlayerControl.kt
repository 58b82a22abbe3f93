/*
 * Carries out the cloud device commands on this device: sound and volume, brightness in window,
 * system or controller mode, screen power, on-screen message, ticker, screenshots and playback.
 * Persistent choices are kept as strings in app.store, while transient state (power off, message,
 * ticker override) lives in app.runtime. UI work goes through app.onScreen or is posted to the
 * main looper. screenshot, playItem and playback block the calling thread on a latch for up to
 * TIMEOUT_S seconds, so called from the main thread they can only time out. Most results carry
 * displayStatus(), built from a fresh displayState().
 */
package com.brirenix.android

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.graphics.Bitmap
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import com.brirenix.android.admin.DeviceOwner
import com.brirenix.android.admin.PlayerAdminReceiver
import com.brirenix.android.cloud.BrightnessMode
import com.brirenix.android.cloud.CommandExecutor
import com.brirenix.android.cloud.ControlResult
import com.brirenix.android.cloud.ControllerBrightness
import com.brirenix.android.cloud.DeviceControl
import com.brirenix.android.cloud.DisplayMapping
import com.brirenix.android.cloud.DisplayState
import com.brirenix.android.cloud.DisplayStatus
import com.brirenix.android.cloud.LocalClock
import com.brirenix.android.cloud.MessageSpec
import com.brirenix.android.cloud.OutputState
import com.brirenix.android.cloud.PlaybackAction
import com.brirenix.android.cloud.PlayerConfig
import com.brirenix.android.cloud.PowerOffMode
import com.brirenix.android.cloud.PowerScheduleTimes
import com.brirenix.android.cloud.ScheduleClock
import com.brirenix.android.cloud.ScreenshotResult
import com.brirenix.android.cloud.ScreenshotSizing
import com.brirenix.android.cloud.SoundFiles
import com.brirenix.android.cloud.SoundSpec
import com.brirenix.android.cloud.TickerConfig
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Команды облака на этом устройстве: звук и громкость через AudioManager, яркость окна /
 * системы / контроллера, экран, сообщение и бегущая строка через [PlayerRuntime], а всё,
 * что рисуется, — через живой [PlayerScreen] на главном потоке.
 */
internal class PlayerControl(private val app: BrireNixApp) : DeviceControl {
    /**
     * Handler on the main looper; screen capture and onScreenResult post their work here.
     */
    private val main = Handler(Looper.getMainLooper())
    private val audio: AudioManager get() = app.getSystemService(AudioManager::class.java)

    /** Яркость окна плеера, %; null — не задана (системная). */
    val brightness: Int? get() = app.store.getString(K_BRIGHTNESS)?.toIntOrNull()

    /** Запрошенный режим яркости (локальная настройка). */
    var brightnessMode: BrightnessMode
        get() = BrightnessMode.parse(app.store.getString(K_MODE)) ?: BrightnessMode.default(app.edition.controllerFeatures)
        set(value) { app.store.putString(K_MODE, value.wire) }

    /** Что делает выключенный экран. */
    var powerOffMode: PowerOffMode
        get() = PowerOffMode.parse(app.store.getString(K_OFF_MODE)) ?: PowerOffMode.BLACK
        set(value) { app.store.putString(K_OFF_MODE, value.wire) }

    /**
     * Re-read on every access, so a newly applied manifest changes ticker defaults, timezone and
     * schedules without a restart.
     */
    private val config: PlayerConfig get() = app.sync.applied?.config ?: PlayerConfig.DEFAULT

    /**
     * powerOff is set before building the reply, because displayState derives screenOn from it.
     */
    override fun setScreenOn(on: Boolean): ControlResult {
        app.runtime.powerOff = !on
        app.onScreen { it.applyOutput(brightness, on) }
        return ControlResult(true, if (on) "экран включён" else "экран выключен", displayStatus())
    }

    /**
     * The percent is converted to a stream index against the current maximum. Flags 0 means no
     * system volume UI is shown.
     */
    override fun setVolume(percent: Int): ControlResult {
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, DisplayMapping.percentToIndex(percent, max), 0)
        return ControlResult(true, "громкость $percent%", displayStatus())
    }

    override fun setMute(muted: Boolean): ControlResult {
        audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, if (muted) AudioManager.ADJUST_MUTE else AudioManager.ADJUST_UNMUTE, 0)
        return ControlResult(true, if (muted) "звук выключен" else "звук включён", displayStatus())
    }

    override fun setBrightness(percent: Int): ControlResult = setBrightness(percent, null)

    /**
     * Commands from the cloud are never marked as scheduled.
     */
    override fun setBrightness(percent: Int, mode: BrightnessMode?): ControlResult = applyBrightness(percent, mode, scheduled = false)

    /** Яркость в режиме [mode] (null — локальная настройка); [scheduled] — по расписанию (контроллер пишет не чаще раза в минуту). */
    fun applyBrightness(percent: Int, mode: BrightnessMode?, scheduled: Boolean): ControlResult =
        when (BrightnessMode.effective(mode ?: brightnessMode, canWriteSystem(), app.ctrlBrightness?.available() == true)) {
            // Without a controller object, the result is a Failed carrying the requested percent,
            // which controllerResult turns into a false result.
            BrightnessMode.CONTROLLER -> controllerResult(
                app.ctrlBrightness?.set(percent, scheduled)
                    ?: ControllerBrightness.Result.Failed(percent, "контроллер недоступен"),
            )
            // Switches to manual mode first, since automatic brightness would otherwise replace
            // the written value. The percent is also stored as window brightness, but the screen
            // itself is not touched here.
            BrightnessMode.SYSTEM -> {
                Settings.System.putInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
                Settings.System.putInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS, DisplayMapping.percentToSystem(percent))
                app.store.putString(K_BRIGHTNESS, percent.toString())
                ControlResult(true, "системная яркость $percent%", displayStatus())
            }
            else -> {
                // Window mode: the percent is stored and then applied to the screen, keeping its
                // current on/off state.
                app.store.putString(K_BRIGHTNESS, percent.toString())
                app.onScreen { it.applyOutput(percent, !app.runtime.powerOff) }
                ControlResult(true, "яркость $percent%", displayStatus())
            }
        }

    /**
     * Only Failed yields success=false, and it is also the only case without a display status.
     */
    private fun controllerResult(r: ControllerBrightness.Result): ControlResult = when (r) {
        is ControllerBrightness.Result.Written -> ControlResult(true, "яркость экрана ${r.value}%", displayStatus())
        is ControllerBrightness.Result.Unchanged -> ControlResult(true, "яркость экрана уже ${r.value}%", displayStatus())
        is ControllerBrightness.Result.Deferred -> ControlResult(true, "яркость экрана ${r.value}% будет записана позже", displayStatus())
        is ControllerBrightness.Result.Failed -> ControlResult(false, "яркость экрана: ${r.reason}")
    }

    override fun rebootApp() {
        app.onScreen { it.restartApp() }
    }

    /**
     * DevicePolicyManager.reboot works only when this app is device owner; otherwise the platform
     * throws SecurityException.
     */
    override fun rebootDevice() {
        app.getSystemService(DevicePolicyManager::class.java).reboot(ComponentName(app, PlayerAdminReceiver::class.java))
    }

    override fun canRebootDevice(): Boolean = DeviceOwner.state(app).canReboot

    override fun screenshot(maxBytes: Int): ScreenshotResult = screenshot(maxBytes, null)

    /**
     * Fails at once when no screen is open. Otherwise the capture is posted to the main thread,
     * and its callback sets result and releases the latch. A missing view defaults to
     * CommandExecutor.VIEW_OUTPUT.
     */
    override fun screenshot(maxBytes: Int, view: String?): ScreenshotResult {
        val screen = app.screen ?: return ScreenshotResult.Failed("экран плеера не открыт")
        val latch = CountDownLatch(1)
        // Kept only if the callback never runs before the latch is released.
        var result: ScreenshotResult = ScreenshotResult.Failed("снимок экрана не получен")
        main.post {
            screen.capture(view ?: CommandExecutor.VIEW_OUTPUT) { bmp, error, v ->
                result = if (bmp == null) ScreenshotResult.Failed(error ?: "снимок экрана не получен") else jpeg(bmp, maxBytes, v)
                latch.countDown()
            }
        }
        // After a timeout the result is returned as a failure; a callback arriving later still
        // writes result, but nothing reads it.
        if (!latch.await(TIMEOUT_S, TimeUnit.SECONDS)) return ScreenshotResult.Failed("снимок экрана не получен за $TIMEOUT_S с")
        return result
    }

    /** Кадр → JPEG в пределах [maxBytes]: размер по [ScreenshotSizing], качество по убыванию. */
    private fun jpeg(bmp: Bitmap, maxBytes: Int, view: String): ScreenshotResult {
        // A zero width from ScreenshotSizing.fit means there is nothing to encode.
        val (w, h) = ScreenshotSizing.fit(bmp.width, bmp.height)
        if (w == 0) return ScreenshotResult.Failed("пустой кадр")
        // Skips creating a scaled copy when the frame already has the target size.
        val scaled = if (w == bmp.width && h == bmp.height) bmp else Bitmap.createScaledBitmap(bmp, w, h, true)
        // Qualities are tried in their listed order, and the first that fits wins. For example,
        // with maxBytes 200000, an encode of 250000 bytes is dropped and a following one of 180000
        // is returned.
        for (q in ScreenshotSizing.JPEG_QUALITIES) {
            val out = ByteArrayOutputStream()
            scaled.compress(Bitmap.CompressFormat.JPEG, q, out)
            if (out.size() <= maxBytes) return ScreenshotResult.Ok(out.toByteArray(), "image/jpeg", w, h, view)
        }
        // Reached only when every quality in the list produced more than maxBytes.
        return ScreenshotResult.Failed("скриншот больше $maxBytes байт")
    }

    /**
     * Runs on the main thread and waits for the screen's answer, as does playback below.
     */
    override fun playItem(itemId: String): ControlResult = onScreenResult { it.playItem(itemId) }

    override fun playback(action: PlaybackAction): ControlResult = onScreenResult { it.playback(action) }

    override fun showMessage(message: MessageSpec): ControlResult {
        // Locks runtime so the end time and the message change together for any reader holding the
        // same lock.
        synchronized(app.runtime) {
            app.runtime.messageUntilElapsed =
                if (message.durationSec > 0) SystemClock.elapsedRealtime() + message.durationSec * 1000L else 0L
            app.runtime.message = message
        }
        app.onScreen { it.refreshOverlays() }
        return ControlResult(true, "сообщение показано")
    }

    /**
     * Clears only the message; messageUntilElapsed is left as it was.
     */
    override fun clearMessage(): ControlResult {
        app.runtime.message = null
        app.onScreen { it.refreshOverlays() }
        return ControlResult(true, "сообщение убрано")
    }

    override fun setTicker(patch: Map<String, Any?>): ControlResult {
        // The patch is laid over the current override, else the manifest ticker, else the default,
        // so successive patches build on each other.
        val current = app.runtime.tickerOverride ?: config.ticker ?: TickerConfig.DEFAULT
        app.runtime.tickerOverride = TickerConfig.fromMap(patch, current, patch = true)
        app.onScreen { it.refreshOverlays() }
        return ControlResult(true, "бегущая строка обновлена")
    }

    override fun playSound(spec: SoundSpec): ControlResult {
        // Sounds are cached by sha256 and extension, so a repeated sound skips the download.
        val dir = File(app.filesDir, "sounds").apply { mkdirs() }
        val file = File(dir, "${spec.sha256}.${spec.extension}")
        if (!file.isFile) {
            // A non-null return from downloadFile is an error text and ends the command with
            // failure.
            app.sync.downloadFile(spec.mediaId, spec.url, spec.sha256, spec.size, file, app.settings.manifestUrl)
                ?.let { return ControlResult(false, it) }
        }
        // Updates the file's modification time before SoundFiles.prune runs on the same directory.
        file.setLastModified(System.currentTimeMillis())
        // prepare() runs synchronously on the calling thread. The player releases itself when
        // playback completes.
        MediaPlayer().apply {
            setDataSource(file.path)
            // Volume 0–100 maps to 0.0–1.0, so 80 becomes 0.8f on both channels.
            setVolume(spec.volume / 100f, spec.volume / 100f)
            setOnCompletionListener { it.release() }
            prepare()
            start()
        }
        SoundFiles.prune(dir)
        return ControlResult(true, "звук «${spec.name}»")
    }

    override fun displayStatus(): Map<String, Any?> = displayStatus(displayState())

    /** Раздел `display` по уже снятому [state]. */
    fun displayStatus(state: DisplayState): Map<String, Any?> {
        // Local time and the next power-schedule change are computed in the manifest's timezone
        // from one shared "now".
        val tz = LocalClock.zone(config.timezone)
        val now = ScheduleClock.now()
        return DisplayStatus.field(
            state,
            DisplayStatus.schedules(config, LocalClock.at(now, tz), powerOffMode, PowerScheduleTimes.nextChange(config.powerSchedule, tz, now)),
        )
    }

    /**
     * Before API 23, writing system settings needs no runtime grant, so it counts as allowed.
     */
    fun canWriteSystem(): Boolean = Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(app)

    fun volumePercent(): Int? {
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        return DisplayMapping.indexToPercent(audio.getStreamVolume(AudioManager.STREAM_MUSIC), max)
    }

    fun displayState(): DisplayState {
        val ctrl = app.ctrlBrightness
        // Decides whether the controller percent is reported at all.
        val ctrlOk = ctrl?.available() == true
        // The last poll (or write) stands for the controller value: no controller session per status.
        val ctrlPercent = ctrl?.target ?: (app.controllerPoll?.get("brightness") as? Number)?.toInt()
        return DisplayState(
            brightness = if (ctrlOk && BrightnessMode.effective(brightnessMode, canWriteSystem(), true) == BrightnessMode.CONTROLLER)
                ctrlPercent else brightness,
            requestedMode = brightnessMode,
            canWriteSystem = canWriteSystem(),
            volume = volumePercent(),
            muted = audio.isStreamMute(AudioManager.STREAM_MUSIC),
            volumeFixed = audio.isVolumeFixed,
            screenOn = !app.runtime.powerOff,
            powerOffMode = powerOffMode,
            // Device owner or the controller (its identity is cached, as for ctrlOk above).
            rebootDevice = app.agent.canRebootDevice(),
            rs232 = config.rs232,
            controllerOk = ctrlOk,
            controllerBrightness = if (ctrlOk) ctrlPercent else null,
            windowBrightness = brightness,
            controllerReason = ctrl?.reason(),
            controllerFeatures = app.edition.controllerFeatures,
        )
    }

    /**
     * Keeps only power state, brightness and volume from the full display state.
     */
    fun outputState(d: DisplayState): OutputState = OutputState(d.screenOn, d.brightness, d.volume)

    /**
     * Локальная настройка дисплея (`/api/display`): режимы сохраняются и сразу применяются;
     * [openPermission] открывает системный экран разрешения на запись настроек.
     */
    fun setDisplay(mode: BrightnessMode?, offMode: PowerOffMode?, openPermission: Boolean): String? {
        // Modes are saved first, then output is reapplied with the stored window brightness and
        // current power state.
        mode?.let { brightnessMode = it }
        offMode?.let { powerOffMode = it }
        app.onScreen { it.applyOutput(brightness, !app.runtime.powerOff) }
        // null means nothing to report; a string is a message for the caller.
        if (!openPermission) return null
        if (canWriteSystem()) return "разрешение уже есть"
        // The intent opens this package's page for the write-settings permission.
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
        // context.
        val intent = android.content.Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, android.net.Uri.parse("package:${app.packageName}"))
            .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            app.startActivity(intent)
            null
        } catch (e: android.content.ActivityNotFoundException) {
            "экран разрешения недоступен"
        }
    }

    /** Выполнить на главном потоке и дождаться ответа экрана. */
    private fun onScreenResult(block: (PlayerScreen) -> ControlResult): ControlResult {
        val latch = CountDownLatch(1)
        var result = ControlResult(false, "экран плеера не открыт")
        main.post {
            // If the screen has closed by the time the post runs, the default "not open" failure
            // stays.
            app.screen?.let { result = block(it) }
            latch.countDown()
        }
        // A block still running after the timeout may set result later, but the caller has already
        // received the timeout failure.
        if (!latch.await(TIMEOUT_S, TimeUnit.SECONDS)) return ControlResult(false, "экран не ответил за $TIMEOUT_S с")
        return result
    }

    companion object {
        private const val K_BRIGHTNESS = "brightness_percent"
        private const val K_MODE = "brightness_mode"
        private const val K_OFF_MODE = "power_off_mode"
        /**
         * One timeout shared by the screenshot wait and onScreenResult.
         */
        private const val TIMEOUT_S = 10L
    }
}
