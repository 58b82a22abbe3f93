/*
 * Exercises the commands and content pushes carried by the cloud link. Each test pairs the harness
 * with its own CloudStub through the local API. It then either sends commands and reads their JSON
 * results, or writes manifests and pumps the looper until sync applies them. Besides the app's
 * runtime state, it checks the shadowed AudioManager and MediaPlayer, a TaurusBox controller, and
 * a second CloudStub on LocalServerLink.PORT. The stub starts before the harness. Teardown runs
 * the other way round: harness, then stub, then the temp directory.
 */
package com.brirenix.android

import android.media.AudioManager
import com.brirenix.android.cloud.CommandExecutor
import com.brirenix.android.cloud.LocalServerLink
import com.brirenix.stub.taurus.TaurusBox
import java.io.File
import java.nio.file.Files
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import stubs.cloud.CloudStub

@RunWith(RobolectricTestRunner::class)
class CloudCommandsTest {
    private val dir: File = Files.createTempDirectory("cloud").toFile()
    private val cloud = CloudStub(dir).start()
    private val h = AppHarness()

    @After
    fun stop() {
        h.close()
        cloud.shutdown()
        // The directory is removed only once the stub has shut down.
        dir.deleteRecursively()
    }

    /**
     * extra is pasted raw inside the top-level object, so it must begin with a comma. For example,
     * manifest(1) writes
     * {"version":1,"playlist":{"items":[{"id":"t","type":"text","text":"hi"}]}}.
     */
    private fun manifest(version: Int, items: String = """{"id":"t","type":"text","text":"hi"}""", extra: String = "") =
        cloud.content.writeManifest("""{"version":$version,"playlist":{"items":[$items]}$extra}""")

    private fun pair() {
        val code = cloud.pairing.newPairCode("Экран")
        assertEquals(200, h.call("POST", "/api/pair", """{"code":"$code","server_url":"${cloud.baseUrl}"}""").first)
        // Commands sent before the link is connected would have no one to answer them.
        assertTrue(cloud.link.awaitConnected(10_000))
    }

    private fun command(name: String, args: Map<String, Any?> = emptyMap()): JSONObject {
        // A null id from sendCommand, or no result within 15 s, fails the test with a
        // NullPointerException.
        val id = cloud.link.sendCommand(name, args)!!
        return cloud.link.inbox.awaitResult(id, 15_000)!!
    }

    @Test
    fun contentFollowsWelcomeAndContentUpdate() {
        manifest(1)
        pair()
        // Version 1 must arrive with the connection alone, before any contentUpdate is sent.
        h.pumpUntil { h.app.sync.appliedVersion == 1 }
        val media = cloud.content.putMedia(7, "jpg", "jpeg bytes".toByteArray())
        // The sha256 and size come from putMedia, so the item matches the bytes the stub serves.
        manifest(2, """{"id":"p","type":"image","media_id":7,"sha256":"${media.sha256}","size":${media.size}}""")
        cloud.link.contentUpdate()
        h.pumpUntil { h.app.sync.appliedVersion == 2 }
        // The single media item of version 2 must be in the cache, not only listed.
        assertTrue(h.app.sync.cache.has(h.app.sync.applied!!.mediaItems.single()))
        assertTrue(command("refresh_content").getBoolean("ok"))
        // Media 9 was never put, and the hash is 64 'a's, so this update cannot be fetched.
        manifest(3, """{"id":"x","type":"image","media_id":9,"sha256":"${"a".repeat(64)}","size":3}""")
        cloud.link.contentUpdate()
        assertNotNull(cloud.link.inbox.awaitLog(15_000) { it.getString("message").startsWith("Не удалось обновить контент") })
        // A failed update leaves the last good version applied.
        assertEquals(2, h.app.sync.appliedVersion)
    }

    @Test
    fun commandsChangeRuntimeAudioAndDisplay() {
        pair()
        assertTrue(command("show_message", mapOf("text" to "Внимание")).getBoolean("ok"))
        // runtime.message holds the text for as long as the message is shown; clear_message sets
        // it back to null.
        assertEquals("Внимание", h.app.runtime.message?.text)
        command("clear_message")
        assertEquals(null, h.app.runtime.message)
        command("set_ticker", mapOf("text" to "Бегущая строка", "enabled" to true))
        assertEquals("Бегущая строка", h.app.runtime.tickerOverride?.text)
        command("screen_off")
        assertTrue(h.app.runtime.powerOff)
        command("screen_on")
        assertFalse(h.app.runtime.powerOff)
        command("set_volume", mapOf("value" to 100))
        val audio = h.app.getSystemService(AudioManager::class.java)
        // value 100 is expected to reach the stream's maximum, whatever that maximum is.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        command("set_mute", mapOf("muted" to true))
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC))
        val sound = cloud.content.putMedia(5, "mp3", "ID3 sound".toByteArray())
        // The path under filesDir/sounds is named after the sha256. Registering media info for it
        // lets the shadow player prepare the file play_sound uses.
        val path = File(h.app.filesDir, "sounds/${sound.sha256}.mp3").path
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(100, 0))
        val played = command("play_sound", mapOf("media_id" to 5, "sha256" to sound.sha256, "size" to sound.size, "name" to "ding.mp3"))
        assertTrue(played.toString(), played.getBoolean("ok"))
        command("set_brightness", mapOf("value" to 30, "mode" to "window"))
        val display = command("display_status").getJSONObject("data")
        assertEquals(30, display.getInt("window_brightness"))
        // display_status reports the window brightness and the mute set by the earlier commands.
        assertEquals(true, display.getBoolean("muted"))
    }

    @Test
    fun argumentChecksRefuseBadCommands() {
        pair()
        // 2001 characters are accepted but cut to 2000.
        assertTrue(command("show_message", mapOf("text" to "x".repeat(2001))).getBoolean("ok"))
        assertEquals(2000, h.app.runtime.message!!.text.length)
        // A duration of 90,000 seconds is refused outright, not clamped.
        assertFalse(command("show_message", mapOf("text" to "x", "duration_sec" to 90_000)).getBoolean("ok"))
        assertEquals("args.value должно быть числом 0..100", command("set_volume", mapOf("value" to 150)).getString("message"))
        val reboot = command("reboot_device")
        assertFalse(reboot.getBoolean("ok"))
        // Only the start of the message is fixed; the rest may carry a reason.
        assertTrue(reboot.getString("message").startsWith(CommandExecutor.REBOOT_DEVICE_UNAVAILABLE))
    }

    @Test
    fun controllerBrightnessFromTheScheduleAndFromTheCloud() {
        TaurusBox().use { box ->
            manifest(1, extra = ""","brightness_schedule":[{"time":"00:00","value":55}]""")
            pair()
            h.pumpUntil { h.app.sync.appliedVersion == 1 }
            // One tick is run directly instead of waiting for a timer.
            PlayerTicks(h.app).run()
            assertEquals(55, box.brightness)
            // The first poll lays the content out at the controller's screen size.
            val content = h.activity.get().findViewById<android.view.View>(R.id.contentRoot)
            // The layout params are compared as a pair of pairs: width 256 and height 64.
            h.pumpUntil { content.layoutParams.width to content.layoutParams.height == 256 to 64 }
            val r = command("set_brightness", mapOf("value" to 40, "mode" to "controller"))
            assertTrue(r.toString(), r.getBoolean("ok"))
            assertEquals(40, box.brightness)
            val read = command("controller_read", mapOf("what" to "brightness"))
            assertEquals(40, read.getJSONObject("data").getInt("brightness"))
            // Not device owner, yet the controller can reboot the device.
            assertTrue(command("display_status").getJSONObject("data").getJSONObject("reboot").getBoolean("device"))
        }
    }

    @Test
    fun powerScheduleTurnsTheScreenOffAndPlayLogsAreAcked() {
        // With off_from and off_to both at 00:00, the test expects the screen off after a single
        // tick at any hour. batch_sec 1 keeps the play-log batch short.
        manifest(1, extra = ""","power_schedule":[{"off_from":"00:00","off_to":"00:00"}],"pop":{"enabled":true,"batch_sec":1}""")
        pair()
        h.pumpUntil { h.app.sync.appliedVersion == 1 }
        PlayerTicks(h.app).run()
        assertTrue(h.app.runtime.powerOff)
        h.app.agent.recordPlay(linkedMapOf("item_id" to "t", "campaign_id" to null))
        // A single play log carrying the recorded item, and the ack sequence must then move above
        // 0.
        assertEquals("t", cloud.link.inbox.awaitPlayLog(1, 15_000)!!.single().getString("item_id"))
        h.pumpUntil { h.app.agent.lastPopAckSeq > 0 }
    }

    @Test
    fun timeSyncAndTheLocalServerLink() {
        pair()
        // At least one time sample must come over the link before the test goes on.
        h.pumpUntil { h.app.timeSync.samples > 0 }
        // Unpaired from the first stub, the next tick is free to find the local one.
        h.call("POST", "/api/unpair", "{}", pin = h.app.pin.pin())
        // The local server app on its own port, where the player looks for it on this device.
        val local = CloudStub(Files.createTempDirectory("local").toFile(), "/cloud").start(LocalServerLink.PORT)
        try {
            PlayerTicks(h.app).run()
            assertTrue(h.app.agent.isPaired)
            assertEquals(local.baseUrl, h.app.settings.serverUrl)
            // Unpaired from it here, the player is not paired again by the next tick.
            h.call("POST", "/api/unpair", "{}", pin = h.app.pin.pin())
            PlayerTicks(h.app).run()
            assertFalse(h.app.agent.isPaired)
        } finally {
            local.shutdown()
        }
    }
}
