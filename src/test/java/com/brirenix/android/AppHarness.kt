package com.brirenix.android

import android.os.Environment
import android.os.Looper
import java.time.Duration
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowEnvironment

/**
 * The app as Android starts it: MainActivity created and resumed, PlayerService started from the
 * request the activity made. Requests go to the real server on 8780.
 */
internal class AppHarness : AutoCloseable {
    val app = BrireNixApp.of(RuntimeEnvironment.getApplication())

    init {
        // Frames follow the clock the looper is stepped by, as on a device: without this an
        // animation that asks for frame after frame (a scrolling ticker) never lets a step end.
        ShadowChoreographer.setPaused(true)
        // The host's external storage is mounted, as on a device.
        ShadowEnvironment.setExternalStorageState(app.getExternalFilesDir("content"), Environment.MEDIA_MOUNTED)
        app.storage.await(5_000)
    }
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    val service = Robolectric.buildService(PlayerService::class.java, shadowOf(app).nextStartedService)
        .create().startCommand(0, 1)
    private val http = OkHttpClient()

    /** Runs the main looper until [cond] holds. */
    fun pumpUntil(timeoutMs: Long = 15_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            if (System.currentTimeMillis() > end) fail("condition not met in $timeoutMs ms")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    /** (status, body) of a request to the local API on 8780. */
    fun call(method: String, path: String, body: String? = null, pin: String? = null): Pair<Int, String> {
        val req = Request.Builder().url("http://127.0.0.1:8780$path")
            .method(method, body?.toRequestBody("application/json".toMediaType()))
        pin?.let { req.header("X-Local-Pin", it) }
        return http.newCall(req.build()).execute().use { it.code to it.body!!.string() }
    }

    override fun close() {
        activity.pause().stop().destroy()
        service.destroy()
        app.agent.shutdown()
    }
}
