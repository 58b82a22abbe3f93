package com.brirenix.android

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.brirenix.android.cloud.SyncState
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.cloud.CloudStub

/** The screen as the cloud drives it: a paired app plays the manifest the cloud stand-in serves. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreenTest {
    private val cloud = CloudStub(Files.createTempDirectory("cloud").toFile()).start()
    private val h = AppHarness()
    private val screen get() = h.activity.get()
    private val zone get() = screen.findViewById<FrameLayout>(R.id.mainZone)

    @After
    fun stop() {
        h.close()
        cloud.shutdown()
    }

    /** Pairs with the stand-in, which serves [items] (the JSON of the playlist's items). */
    private fun pairWith(items: String, extra: String = "") {
        cloud.content.writeManifest("""{"version":1,$extra"playlist":{"items":[$items]}}""")
        val code = cloud.pairing.newPairCode("Экран")
        assertEquals(200, h.call("POST", "/api/pair", """{"code":"$code","server_url":"${cloud.baseUrl}"}""").first)
    }

    /** Sends [command] from the stand-in; the reply (result or screenshot) once the screen has answered. */
    private fun command(command: String, vararg args: Pair<String, Any?>): JSONObject {
        val id = cloud.link.sendCommand(command, mapOf(*args))!!
        var reply: JSONObject? = null
        h.pumpUntil {
            reply = cloud.link.inbox.results()[id] ?: cloud.link.inbox.screenshots().lastOrNull { it.optString("command_id") == id }
            reply != null
        }
        return reply!!
    }

    private fun screenshot(view: String = "output"): Bitmap {
        val shot = command("screenshot", "view" to view)
        assertEquals(shot.toString().take(200), view, shot.optString("view"))
        val jpeg = Base64.decode(shot.getString("data"), Base64.DEFAULT)
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
    }

    private val FrameLayout.children get() = (0 until childCount).map { getChildAt(it) }

    private fun shown(): View = zone.children.single { it.visibility == View.VISIBLE }

    /** A 64x32 PNG: left half [left], right half [right]; stored by the stand-in as media 1. */
    private fun png(left: Int, right: Int = left): String {
        val bmp = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).apply { eraseColor(right) }
        for (x in 0 until 32) for (y in 0 until 32) bmp.setPixel(x, y, left)
        val media = cloud.content.putMedia(1, "png", ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray())
        return """{"id":"img","type":"image","media_id":1,"sha256":"${media.sha256}","size":${media.size},"duration_ms":60000}"""
    }

    /** JPEG pixels are near, not equal: each channel within 40. */
    private fun assertColor(expected: Int, bmp: Bitmap, x: Int, y: Int) {
        val px = bmp.getPixel(x, y)
        val near = listOf(Color::red, Color::green, Color::blue).all { Math.abs(it(px) - it(expected)) < 40 }
        assertTrue("(%d,%d) is #%06x".format(x, y, px and 0xFFFFFF), near)
    }

    @Test
    fun manifestPlaysInTheMainZoneAndCommandsMoveIt() {
        pairWith("""
            {"id":"t","type":"text","text":"Привет","color":"#000000","bg":"#00FF00","duration_ms":60000},
            ${png(Color.RED)},
            {"id":"old","type":"text","text":"Вчера","schedule":{"date_to":"2000-01-01"}},
            {"id":"c","type":"clock","format":"HH:mm","duration_ms":60000}""", """"pop":{"enabled":true,"batch_sec":1},"max_video_zones":3,""")
        h.pumpUntil { PlaybackMonitor.state.itemId == "t" }
        assertEquals(3, screen.video.capacity)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.statusText).visibility)
        assertEquals("Привет", (shown() as TextView).text.toString())

        assertTrue(command("next").getBoolean("ok"))
        h.pumpUntil { PlaybackMonitor.state.itemId == "img" && zone.children.any { it is ImageView } }
        // "old" is outside its dates: next skips it, and play_item refuses it.
        assertTrue(command("next").getBoolean("ok"))
        assertEquals("c", PlaybackMonitor.state.itemId)
        assertFalse(command("play_item", "item_id" to "old").getBoolean("ok"))
        assertTrue(command("play_item", "item_id" to "t").getBoolean("ok"))
        assertEquals("t", PlaybackMonitor.state.itemId)
        assertTrue(command("pause").getBoolean("ok"))
        assertTrue(PlaybackMonitor.state.paused)

        val plays = cloud.link.inbox.awaitPlayLog(3, 15_000)!!
        assertEquals(listOf("t", "img", "c"), plays.take(3).map { it.getString("item_id") })
    }

    @Test
    fun syncedPlaylistStartsWhereTheGroupClockIs() {
        // 90 s after the epoch the one-minute slots are in their second item.
        val epoch = h.app.timeSync.serverNowMs() - 90_000
        pairWith("""{"id":"a","type":"text","text":"А","duration_ms":60000},{"id":"b","type":"text","text":"Б","duration_ms":60000}""",
            """"sync":{"group_id":"g","epoch_ms":$epoch},""")
        h.pumpUntil { PlaybackMonitor.state.itemId != null }
        assertTrue(SyncState.active)
        assertEquals("b", PlaybackMonitor.state.itemId)
    }

    @Test
    fun screenshotsShowTheContentTheMessageAndTheBlackout() {
        pairWith("""{"id":"t","type":"text","text":"Привет","color":"#000000","bg":"#00FF00","duration_ms":60000}""",
            """"ticker":{"enabled":true,"text":"Новости","position":"bottom"},""")
        h.pumpUntil { PlaybackMonitor.state.itemId == "t" && screen.findViewById<View>(R.id.ticker).visibility == View.VISIBLE }
        val output = screenshot()
        assertEquals(1280 to 720, output.width to output.height)
        assertColor(Color.GREEN, output, 10, 10)
        // The ticker's band at the bottom leaves the content above it.
        assertColor(Color.GREEN, screenshot("canvas"), 10, 10)

        assertTrue(command("show_message", "text" to "Внимание", "bg" to "#0000FF", "duration_sec" to 3).getBoolean("ok"))
        val message = screen.findViewById<TextView>(R.id.messageView)
        h.pumpUntil { message.visibility == View.VISIBLE && message.text.toString() == "Внимание" }
        assertColor(Color.BLUE, screenshot(), 10, 10)
        // The message expires by itself.
        h.pumpUntil { message.visibility == View.GONE }

        assertEquals(200, h.call("POST", "/api/display", """{"power_off_mode":"dim"}""", h.app.pin.pin()).first)
        assertTrue(command("screen_off").getBoolean("ok"))
        h.pumpUntil { screen.findViewById<View>(R.id.blackout).visibility == View.VISIBLE }
        assertColor(Color.BLACK, screenshot(), 10, 10)
        assertTrue(command("screen_on").getBoolean("ok"))
        assertColor(Color.GREEN, screenshot(), 10, 10)
        // No window brightness is set: the backlight goes back to the system's.
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, screen.window.attributes.screenBrightness)
    }

    @Test
    fun localRotationViewportAndPitchMapChangeTheOutput() {
        pairWith(png(Color.GREEN, Color.RED))
        h.pumpUntil { zone.children.any { it is ImageView } }
        val pin = h.app.pin.pin()
        // The image fits 1280x640 in the middle: green left, red right.
        screenshot().let { assertColor(Color.GREEN, it, 100, 360); assertColor(Color.RED, it, 1180, 360) }

        assertEquals(200, h.call("POST", "/api/rotation", """{"rotation":90}""", pin).first)
        val content = screen.findViewById<View>(R.id.contentRoot)
        h.pumpUntil { content.rotation == 90f }
        assertEquals(720 to 1280, content.layoutParams.width to content.layoutParams.height)
        // Turned clockwise: green on top, red below, black at the sides.
        screenshot().let {
            assertColor(Color.GREEN, it, 640, 100); assertColor(Color.RED, it, 640, 620); assertColor(Color.BLACK, it, 100, 360)
        }
        // The message turns with the content: its white text runs down the screen.
        assertTrue(command("show_message", "text" to "Внимание", "bg" to "#0000FF").getBoolean("ok"))
        h.pumpUntil { screen.findViewById<View>(R.id.messageView).visibility == View.VISIBLE }
        screenshot().let { shot ->
            val lit = (0 until shot.width step 2).flatMap { x -> (0 until shot.height step 2).filter { Color.red(shot.getPixel(x, it)) > 128 }.map { x to it } }
            assertTrue(lit.maxOf { it.second } - lit.minOf { it.second } > lit.maxOf { it.first } - lit.minOf { it.first })
        }
        assertTrue(command("clear_message").getBoolean("ok"))

        assertEquals(200, h.call("POST", "/api/rotation", """{"reset":true}""", pin).first)
        assertEquals(200, h.call("POST", "/api/viewport", """{"x":640,"y":0,"width":640,"height":360}""", pin).first)
        h.pumpUntil { content.rotation == 0f && content.layoutParams.width == 640 }
        screenshot().let {
            assertEquals(640 to 360, it.width to it.height)
            assertColor(Color.GREEN, it, 100, 180); assertColor(Color.RED, it, 540, 180)
        }

        // The map swaps the halves of the canvas.
        assertEquals(200, h.call("POST", "/api/viewport", """{"reset":true}""", pin).first)
        val cell = { i: Int, src: Int, dst: Int ->
            """{"port":1,"index":$i,"src":{"x":$src,"y":0,"width":640,"height":720},"dst":{"x":$dst,"y":0,"width":640,"height":720}}"""
        }
        val map = """{"canvas":{"width":1280,"height":720},"cells":[${cell(0, 0, 640)},${cell(1, 640, 0)}]}"""
        assertEquals(200, h.call("POST", "/api/pitch_map", """{"pitch_map":$map}""", pin).first)
        h.pumpUntil { screen.findViewById<PitchMapLayout>(R.id.pitchMap).active }
        screenshot().let { assertColor(Color.RED, it, 100, 360); assertColor(Color.GREEN, it, 1180, 360) }

        // A new manifest turns the UI alone; its viewport is the top of the turned 720x1280 layer,
        // which the window shows on its right.
        assertEquals(200, h.call("POST", "/api/pitch_map", """{"reset":true}""", pin).first)
        cloud.content.writeManifest("""{"version":2,"ui_rotation":90,"viewport":{"x":0,"y":0,"width":720,"height":640},
            "playlist":{"items":[${png(Color.GREEN, Color.RED)}]}}""")
        cloud.link.contentUpdate()
        h.pumpUntil { screen.findViewById<View>(R.id.uiRoot).rotation == 90f && zone.children.any { it is ImageView } }
        screenshot().let {
            assertEquals(640 to 720, it.width to it.height)
            assertColor(Color.GREEN, it, 320, 180); assertColor(Color.RED, it, 320, 540)
        }
    }

    @Test
    fun emptyManifestShowsBlackAndTheTickerFollowsTheOperator() {
        pairWith("", """"ticker":{"enabled":true,"text":"Новости","position":"top"},""")
        val ticker = screen.findViewById<View>(R.id.ticker)
        h.pumpUntil { ticker.visibility == View.VISIBLE }
        assertEquals("black", PlaybackMonitor.state.mode)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.statusText).visibility)
        assertEquals(0, zone.childCount)
        assertEquals(Gravity.TOP, (ticker.layoutParams as FrameLayout.LayoutParams).gravity)

        // The operator's ticker wins over the manifest's.
        assertTrue(command("set_ticker", "enabled" to false).getBoolean("ok"))
        h.pumpUntil { ticker.visibility == View.GONE }
        assertTrue(command("set_ticker", "text" to "Срочно", "position" to "bottom").getBoolean("ok"))
        h.pumpUntil { ticker.visibility == View.VISIBLE }
        assertEquals(Gravity.BOTTOM, (ticker.layoutParams as FrameLayout.LayoutParams).gravity)
    }
}
