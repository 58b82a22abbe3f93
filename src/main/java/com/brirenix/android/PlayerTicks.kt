package com.brirenix.android

import android.content.Intent

/**
 * Периодическая работа приложения (тик [PlayerService]): расписания дисплея; пока нет
 * сопряжения — поиск локального сервера; опрос контроллера и его служба вывода (LED); журнал
 * на диск; плеер, закрытый другим приложением, возвращается на экран.
 * Сбой одного шага не мешает остальным.
 */
internal class PlayerTicks(private val app: BrireNixApp) : Runnable {
    private val schedule = DisplaySchedule(app)

    override fun run() {
        step("schedule") { schedule.run() }
        step("local server") { if (!app.agent.isPaired) app.localLink.tick() }
        step("controller") {
            app.bridge?.poll()?.let {
                val before = app.controllerRect()
                app.controllerPoll = it
                // A new screen size from the controller re-lays the screen (viewport "controller").
                if (app.controllerRect() != before) app.onScreen { s -> s.reloadLayout() }
            }
        }
        step("watchdog") { app.watchdog?.tick() }
        step("log") { if (AppLog.ring.dirty) AppLog.ring.persist(app.logFile) }
        step("front") {
            if (app.front.blocked() == com.brirenix.android.cloud.PlayerFront.Blocked.COVERED) {
                app.startActivity(Intent(app, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
    }

    private fun step(name: String, block: () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            AppLog.w(TAG, "тик «$name»: ${e.javaClass.simpleName}: ${e.message}")
        }
    }

    companion object {
        private const val TAG = "BrireNix"
    }
}
