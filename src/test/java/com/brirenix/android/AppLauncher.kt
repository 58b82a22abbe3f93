package com.brirenix.android

import android.os.Environment
import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * Запуск приложения под Robolectric (не тест; `./run` зовёт его по имени): Application из
 * манифеста, PlayerService — как его запустил бы Android, MainActivity — создан и на экране.
 * Главный цикл крутится, пока не прервут или не пройдёт `RUN_SECONDS`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        // The host plays any sound file it is given for a second.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1_000, 0) }
        // Frames follow the clock the loop below steps, as on a device (a scrolling ticker asks
        // for frame after frame).
        ShadowChoreographer.setPaused(true)
        val app = RuntimeEnvironment.getApplication()
        // The host's external storage is mounted, as on a device.
        ShadowEnvironment.setExternalStorageState(app.getExternalFilesDir("content"), Environment.MEDIA_MOUNTED)
        // MEDIA_DIR's files go into the app's media folder, as `adb push` would put them there.
        System.getenv("MEDIA_DIR")?.let { File(it).copyRecursively(BrireNixApp.of(app).localMediaDir!!, overwrite = true) }
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val started = shadowOf(app).nextStartedService
        Robolectric.buildService(PlayerService::class.java, started).create().startCommand(0, 1)
        println("BrireNix: http://127.0.0.1:8780 (PIN ${BrireNixApp.of(app).pin.pin()})")
        val end = System.getenv("RUN_SECONDS")?.toLongOrNull()?.let { System.nanoTime() + it * 1_000_000_000 }
        while (end == null || System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS))
            Thread.sleep(STEP_MS)
        }
    }

    companion object {
        private const val STEP_MS = 20L
    }
}
