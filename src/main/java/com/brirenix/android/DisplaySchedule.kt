package com.brirenix.android

import com.brirenix.android.cloud.LocalClock
import com.brirenix.android.cloud.ManifestPowerOffMode
import com.brirenix.android.cloud.PointScheduleTracker
import com.brirenix.android.cloud.PowerSchedule
import com.brirenix.android.cloud.ScheduleClock

/**
 * Расписания дисплея из манифеста, по тику: режим выключенного экрана из облака, точки яркости
 * (контроллер — как запись по расписанию) и громкости, окна выключения экрана (применяется
 * только смена решения, чтобы не перебивать ручные команды) и отложенная яркость контроллера.
 */
internal class DisplaySchedule(private val app: BrireNixApp) : Runnable {
    private val brightness = PointScheduleTracker()
    private val volume = PointScheduleTracker()
    private val offMode = ManifestPowerOffMode(app.store)
    private var scheduledOff: Boolean? = null

    override fun run() {
        val config = app.sync.applied?.config ?: return
        val moment = LocalClock.at(ScheduleClock.now(), LocalClock.zone(config.timezone))
        offMode.due(config.powerOffMode)?.let { app.control.powerOffMode = it }
        brightness.due(config.brightnessSchedule, moment)?.let { app.control.applyBrightness(it, null, scheduled = true) }
        volume.due(config.volumeSchedule, moment)?.let { app.control.setVolume(it) }
        val off = PowerSchedule.isOff(config.powerSchedule, moment)
        if (off != (scheduledOff ?: false)) app.control.setScreenOn(!off)
        scheduledOff = off
        app.ctrlBrightness?.let { c -> c.duePending()?.let { c.set(it, scheduled = true) } }
    }
}
