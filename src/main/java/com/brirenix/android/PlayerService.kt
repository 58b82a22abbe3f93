/*
 * Runs the player as a foreground service that stays alive and drives the app's background work.
 * PlayerService.start launches it. onCreate posts the ongoing notification, starts the local HTTP
 * server and gateway discovery, and schedules PlayerTicks every TICK_MS on one daemon thread. If
 * the server or discovery fails to start, the failure is only logged and the service carries on.
 * onStartCommand can also start a setup thread that waits for pairing and then opens MainActivity.
 * onDestroy stops the ticks, the server and discovery.
 */
package com.brirenix.android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import com.brirenix.android.local.LocalHttpServer
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Сервис переднего плана: держит процесс плеера, локальный HTTP API на 8780,
 * UDP-обнаружение шлюза (LED) и периодические тики приложения.
 */
class PlayerService : Service() {
    /**
     * These fields are null until onCreate runs and are kept so that onDestroy can stop what
     * onCreate started.
     */
    private var server: LocalHttpServer? = null
    private var ticks: ScheduledExecutorService? = null

    override fun onCreate() {
        super.onCreate()
        // This call comes first because a service launched with startForegroundService on API 26+
        // must enter the foreground promptly.
        startForeground(NOTIFICATION_ID, notification())
        val app = BrireNixApp.of(this)
        // The server object is kept even when start throws, so onDestroy still calls stop on it.
        server = LocalHttpServer(app.localApi::handle).also {
            try {
                it.start()
            } catch (e: IOException) {
                AppLog.w(TAG, "HTTP :${LocalHttpServer.PORT} не запущен", e)
            }
        }
        try {
            app.discovery?.start()
        } catch (e: IOException) {
            AppLog.w(TAG, "обнаружение шлюза не запущено", e)
        }
        // scheduleWithFixedDelay waits TICK_MS (30 s) after each tick finishes before the next, so
        // ticks never overlap. The first tick also comes 30 s after onCreate.
        ticks = Executors.newSingleThreadScheduledExecutor { Thread(it, "player-ticks").apply { isDaemon = true } }
            .also { it.scheduleWithFixedDelay(PlayerTicks(app), TICK_MS, TICK_MS, TimeUnit.MILLISECONDS) }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A missing extra counts as false. When the system restarts the sticky service with a null
        // intent, no setup wait runs.
        if (intent?.getBooleanExtra(EXTRA_AWAIT_SETUP, false) == true) awaitSetup()
        return START_STICKY
    }

    /** Настройка владельца: сначала доводим отложенную привязку до конца, затем открываем плеер. */
    private fun awaitSetup() {
        val retry = BrireNixApp.of(this).pairRetry
        // retry.await blocks, so the wait runs on its own daemon thread instead of the main
        // thread. FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service
        // context.
        Thread({
            retry.start()
            retry.await()
            startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }, "owner-setup").apply { isDaemon = true }.start()
    }

    override fun onDestroy() {
        // shutdownNow interrupts a running tick and drops any pending one before the server and
        // discovery are stopped.
        ticks?.shutdownNow()
        server?.stop()
        BrireNixApp.of(this).discovery?.stop()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun notification(): Notification {
        val nm = getSystemService(NotificationManager::class.java)
        // Notification channels exist only on API 26+. Older versions use the deprecated
        // channel-less builder.
        val builder = if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, getString(R.string.notif_channel_name), NotificationManager.IMPORTANCE_LOW),
            )
            Notification.Builder(this, CHANNEL)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(this)
        }
        return builder.setContentTitle(getString(R.string.notif_title))
            .setContentText(getString(R.string.notif_text))
            .setSmallIcon(R.drawable.ic_stat_player)
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val TAG = "BrireNix"
        private const val CHANNEL = "player"
        private const val NOTIFICATION_ID = 1
        /**
         * This is the intent extra read by onStartCommand. start always sets it, to true or false.
         */
        const val EXTRA_AWAIT_SETUP = "await_setup"

        /** Период тиков приложения. */
        const val TICK_MS = 30_000L

        /**
         * Запустить сервис (можно с рабочего потока). [awaitSetup] — идёт настройка владельца
         * устройства: сервис сначала доводит её до конца.
         */
        fun start(context: Context, awaitSetup: Boolean = false) {
            val intent = Intent(context, PlayerService::class.java).putExtra(EXTRA_AWAIT_SETUP, awaitSetup)
            // On API 26+ startForegroundService is used because a plain startService from the
            // background can be refused. onCreate then satisfies the startForeground requirement.
            if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(intent) else context.startService(intent)
        }
    }
}
