/*
 * Runs a ZoneEngine with a ZonePlayer renderer on a bare FrameLayout under Robolectric. The
 * ZoneHost decodes inline, posts to the main looper, and appends logs and play records to lists.
 * run() wires the engine, renderer and listener to each other before start(). Tests then advance
 * the paused main looper with idleFor and compare the visible children, the started names, the
 * play records and the log lines. The video hub is created with the host and released in cleanUp
 * together with the temp directory.
 */
package com.brirenix.android

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.media3.ui.PlayerView
import com.brirenix.android.cloud.Fit
import com.brirenix.android.cloud.ItemKind
import com.brirenix.android.cloud.LayoutPlay
import com.brirenix.android.cloud.LocalClock
import com.brirenix.android.cloud.PlayItem
import com.brirenix.android.cloud.StreamKind
import com.brirenix.android.cloud.StreamSpec
import com.brirenix.android.cloud.SyncSchedule
import com.brirenix.android.cloud.TextAlign
import com.brirenix.android.cloud.TextSpec
import com.brirenix.android.cloud.ZoneEngine
import com.brirenix.android.cloud.ZonePlay
import java.io.File
import java.nio.file.Files
import java.time.Duration
import java.util.TimeZone
import java.util.concurrent.AbstractExecutorService
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ZonePlayerTest {
    private val dir: File = Files.createTempDirectory("zone").toFile()
    /**
     * Each log line is stored as "level message", so tests can match on the prefix.
     */
    private val logs = ArrayList<String>()
    /**
     * One entry per recordPlay call, fed by the engine's pop callback.
     */
    private val plays = ArrayList<Map<String, Any?>>()
    /**
     * Item names in the order the listener saw them start.
     */
    private val started = ArrayList<String>()

    /** Runs the decoder's work inline; the result still goes through the handler. */
    private class Direct : AbstractExecutorService() {
        // Runs the task on the calling thread. The other lifecycle methods do nothing and report
        // that the executor never shuts down.
        override fun execute(command: Runnable) = command.run()
        override fun shutdown() {}
        override fun shutdownNow() = mutableListOf<Runnable>()
        override fun isShutdown() = false
        override fun isTerminated() = false
        override fun awaitTermination(timeout: Long, unit: TimeUnit) = true
    }

    private val host = object : ZoneHost {
        override val context = RuntimeEnvironment.getApplication()
        override val handler = Handler(Looper.getMainLooper())
        override val decoder = Direct()
        override val video = VideoHub().apply { create(context) }
        // Web content is served from the temp directory only; the second callback ignores its
        // arguments.
        override val webPool = WebViewPool(context, { listOf(dir) }, { _, _ -> })
        override val timeZone: TimeZone = TimeZone.getDefault()
        override val streamHttp = OkHttpClient()
        override fun popEnabled() = true
        override fun frozen() = false
        override fun log(level: String, message: String) { logs += "$level $message" }
        override fun recordPlay(entry: Map<String, Any?>) { plays += entry }
        // The local moment comes from the wall clock in the default time zone.
        override fun moment() = LocalClock.at(System.currentTimeMillis(), timeZone)
    }
    private val root = FrameLayout(host.context)

    @After
    fun cleanUp() {
        host.video.release()
        dir.deleteRecursively()
    }

    /**
     * Writes a solid red 64x32 PNG into the temp directory and returns the file.
     */
    private fun image(name: String) = File(dir, name).also { f ->
        val bmp = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * A text item with no file: white on black, size 40, centered, running 2000 ms unless ms says
     * otherwise.
     */
    private fun text(name: String, text: String, ms: Long = 2_000) = PlayItem(
        null, false, ms, Fit.CONTAIN, name, null, kind = ItemKind.TEXT,
        text = TextSpec(text, Color.WHITE, Color.BLACK, 40, TextAlign.CENTER, false),
    )

    private fun run(items: List<PlayItem>, synced: Boolean = false, afterStart: ZoneEngine.() -> Unit = {}): ZoneEngine {
        // pop forwards each finished play to recordPlay, which is how the plays list fills.
        val engine = ZoneEngine(null, items, true, HandlerZoneTimer(host.handler), { host.moment() },
            pop = { host.recordPlay(it) })
        // The cast fails the test if the schedule cannot be built.
        if (synced) engine.sync = (SyncSchedule.build(SyncSchedule.entriesOf(items, 10_000),
            System.currentTimeMillis()) as SyncSchedule.Built.Ok).schedule
        // The size callback gives the player a 320x160 zone.
        val player = ZonePlayer(host, root, true, true, false, 1f) { 320 to 160 }
        // Engine and renderer must reference each other before start(), which renders the first
        // item.
        engine.renderer = player
        player.engine = engine
        engine.listener = object : ZoneEngine.Listener {
            override fun onItemStarted(item: PlayItem) { started += item.name }
        }
        engine.start()
        // afterStart runs before any idling, so a pause here happens before the first item is
        // drawn.
        engine.afterStart()
        // Runs the tasks due now, including the decoded image posted back through the handler.
        idle(0)
        return engine
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun shown(): List<View> = (0 until root.childCount).map { root.getChildAt(it) }.filter { it.visibility == View.VISIBLE }

    @Test
    fun imageThenTextThenVideoAdvanceTheEngine() {
        // A file with text in it rather than real frames.
        val video = File(dir, "clip.mp4").apply { writeText("no real frames") }
        run(listOf(
            PlayItem(image("a.png"), false, 2_000, Fit.CONTAIN, "img", 1),
            text("txt", "Привет"),
            // No duration: only the player's end moves the engine on.
            PlayItem(video, true, null, Fit.COVER, "vid", 3, clipEndMs = 1_500),
        ))
        val img = shown().single() as ImageView
        // The decoded bitmap keeps the PNG's 64 px width.
        assertEquals(64, (img.drawable as android.graphics.drawable.BitmapDrawable).bitmap.width)

        // The image's 2000 ms elapse, so the text item follows.
        idle(2_000)
        assertEquals("Привет", (shown().single() as TextView).text.toString())

        idle(2_000)
        val pv = shown().single() as PlayerView
        assertTrue(pv.player != null)

        // The clip ends at 1500 ms, so the engine loops back to "img", which appears twice in
        // started.
        idle(2_000)
        assertEquals(listOf("img", "txt", "vid", "img"), started)
        assertEquals(listOf("img", "txt", "vid"), plays.map { it["item_id"] })
        assertTrue(plays.all { it["completed"] == true })
        // No log lines at all: neither the image, the text nor the clip logged anything.
        assertTrue(logs.isEmpty())
    }

    @Test
    fun aSyncedZonePausedBeforeItsImageShowsMovesOnAfterResume() {
        // pause() runs inside afterStart, before idle(0) lets the image show.
        val engine = run(listOf(PlayItem(image("a.png"), false, 2_000, Fit.CONTAIN, "img", 1), text("txt", "Привет")),
            synced = true) { pause() }
        engine.resume()
        // 3000 ms after resume, the image's 2000 ms have passed and the text has started.
        idle(3_000)
        assertEquals(listOf("img", "txt"), started)
    }

    @Test
    fun aVideoViewStaysBoundWhenTheSlotThatShowedItBeforeMovesOn() {
        // A hub with two player slots.
        val hub = VideoHub(2).apply { create(host.context) }
        val (x, y) = List(2) {
            object : VideoOwner {
                override fun onVideoEnded() {}
                override fun onVideoError(message: String) {}
            }
        }
        val (vx, vy) = List(2) { PlayerView(host.context) }
        hub.attach(vx, x)
        hub.attach(vy, y)
        hub.detach(x)
        hub.detach(y)
        // y takes the first free slot, which showed vx; the second slot still records vy.
        val py = hub.attach(vy, y)
        hub.attach(vx, x)
        // The player y received must still be the one vy holds after x attaches.
        assertEquals(py, vy.player)
        hub.release()
    }

    @Test
    fun layoutRunsItsZonesThenEndsAMissingImageIsSkippedAndABrokenVideoMovesOn() {
        // Two 100x100 zones side by side on a 200x100 layout.
        val zones = listOf(
            // A stream over the video limit shows black and leaves the player to the right zone.
            ZonePlay("z1", "left", 0, 0, 100, 100, 0, true, listOf(text("t1", "Один", 1_000), PlayItem(
                null, false, 1_000, Fit.CONTAIN, "cam", null, kind = ItemKind.STREAM, videoSuppressed = true,
                stream = StreamSpec("http://127.0.0.1:1/live.m3u8", StreamKind.HLS, true),
            ))),
            ZonePlay("z2", "right", 100, 0, 100, 100, 1, true, listOf(
                text("t2", "Два", 1_000),
                PlayItem(File(dir, "gone.png"), false, 1_000, Fit.CONTAIN, "gone", 9),
                PlayItem(File(dir, "gone.mp4"), true, null, Fit.CONTAIN, "broken", 10),
            )),
        )
        // The layout item has no duration of its own and is followed by a plain text item.
        run(listOf(
            PlayItem(null, false, null, Fit.CONTAIN, "lay", null, kind = ItemKind.LAYOUT,
                layout = LayoutPlay(200, 100, 0, null, zones)),
            text("after", "Потом"),
        ))
        // The single visible child is the layout's holder, which has one view group per zone.
        val holder = shown().single() as ViewGroup
        val zoneTexts = (0 until holder.childCount).map {
            val zone = holder.getChildAt(it) as ViewGroup
            // The right zone holds its (hidden) video view too.
            (0 until zone.childCount).map(zone::getChildAt).filterIsInstance<TextView>().single().text.toString()
        }
        assertEquals(listOf("Один", "Два"), zoneTexts)
        // Zone views are placed on the 320x160 zone at scale 1.6.
        assertEquals(160, holder.getChildAt(1).layoutParams.width)

        // After 2000 ms, zone right has played t2 (1000 ms) and reached the missing image.
        idle(2_000)
        assertTrue(logs.any { it.startsWith("warn Зона right: «gone»") })
        idle(1_000)
        // The missing video logs an error, and the zone moves on.
        assertTrue(logs.any { it.startsWith("error Зона right: «broken»: видео") })
        // The suppressed stream never asked the hub for a player.
        assertTrue(logs.none { it.contains("нет свободного видеоплеера") })
        // Zone items do not reach the engine's listener; only the layout itself started.
        assertEquals(listOf("lay"), started)

        // Every zone has looped; the layout ends after its 10 s minimum.
        idle(7_000)
        // 2000 + 1000 + 7000 = 10000 ms, which reaches the layout's minimum.
        assertEquals(listOf("lay", "after"), started)
        assertEquals("Потом", (shown().single() as TextView).text.toString())
    }
}
