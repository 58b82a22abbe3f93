/*
 * Runs the cloud app_update command end to end. The constructor serves a fixed APK from a
 * CloudStub, pairs the app with that stub through the local API and waits for the link. Each test
 * then sends the command over the stub's link and waits for its result. useController swaps in a
 * NovaStarInstaller aimed at the TaurusBox terminal or at a closed port. Together the tests cover
 * the controller path, the fall-back to Android's PackageInstaller, and refusals for bad
 * arguments, all checked against h.app.updateState.
 */
package com.brirenix.android

import com.brirenix.android.cloud.ContentCache
import com.brirenix.android.update.NovaStarInstaller
import com.brirenix.android.update.PackageInstallerInstaller
import com.brirenix.android.update.UpdateState
import com.brirenix.stub.taurus.TaurusBox
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.cloud.CloudStub

/** app_update from the cloud stand-in: download, checks, install through the controller or Android. */
@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    private val dir = Files.createTempDirectory("cloud").toFile()
    private val cloud = CloudStub(dir).start()
    private val box = TaurusBox(0, 0, 0, 0)
    private val h = AppHarness()
    /**
     * 300,000 bytes following it % 251, so they are not all alike: byte 251 is 0 again. The same
     * array is served, hashed and sized in update(), and compared with what the controller
     * received.
     */
    private val apk = ByteArray(300_000) { (it % 251).toByte() }

    init {
        File(dir, "files").mkdirs()
        // Written under files/, the path that update()'s default url points at.
        File(dir, "files/player-0.20.0.apk").writeBytes(apk)
        val code = cloud.pairing.newPairCode("Экран 1")
        // The stub issues a one-time code. awaitConnected makes later commands wait until the link
        // is up.
        assertEquals(200, h.call("POST", "/api/pair", """{"code":"$code","server_url":"${cloud.baseUrl}"}""").first)
        cloud.link.awaitConnected(10_000)
    }

    @After
    fun stop() {
        h.close()
        cloud.shutdown()
        box.close()
    }

    /** The LED installer as the app builds it, its terminal service on [port]. */
    private fun useController(port: Int) {
        // Replaces the app's installer. The PackageInstallerInstaller passed here is the one the
        // second test sees used when the terminal cannot be reached.
        h.app.installer = NovaStarInstaller(
            h.app, { box.sn }, h.app.controllerSettings::getPassword, { emptyList() },
            PackageInstallerInstaller(h.app), h.app.agent::log, port,
        )
    }

    private fun update(vararg changes: Pair<String, Any>): JSONObject {
        // changes comes after the defaults in the map sum, so a pair with the same key wins. For
        // example, "version" to "0.20" replaces "0.20.0".
        val args = mapOf<String, Any?>(
            "product" to "brirenix-novastar", "version" to "0.20.0", "url" to "${cloud.baseUrl}/files/player-0.20.0.apk",
            "sha256" to ContentCache.sha256Hex(apk), "size" to apk.size,
        ) + changes
        // If the command cannot be sent, or no result arrives within 15 s, a NullPointerException
        // fails the test.
        return cloud.link.inbox.awaitResult(cloud.link.sendCommand("app_update", args)!!, 15_000)!!
    }

    @Test
    fun installsThroughTheControllerTerminalAndRepliesOk() {
        useController(box.terminalPort)
        val r = update()
        assertTrue(r.toString(), r.getBoolean("ok"))
        assertEquals("установка 0.20.0: через NovaStar, без подтверждения", r.getString("message"))
        // The ok reply can arrive before the controller has the file, so the looper is pumped
        // until it does.
        h.pumpUntil { box.installed.isNotEmpty() }
        assertTrue(apk.contentEquals(File(box.installed.single()).readBytes()))
        // No final install result arrives in this test, so the state stays INSTALLING with
        // progress 100.
        assertEquals(UpdateState.INSTALLING, h.app.updateState.current.state)
        assertEquals(100, h.app.updateState.current.progress)
    }

    @Test
    fun withTheTerminalDownFallsBackToPackageInstallerAndRecordsItsResult() {
        // Binding port 0 and closing the socket at once gives a port with nothing listening, so
        // the terminal connection fails.
        useController(ServerSocket(0).use { it.localPort })
        val pm = h.app.packageManager
        val refused = update()
        // Without permission to install from this source, both paths fail, and FAILED is recorded.
        assertFalse(refused.getBoolean("ok"))
        assertTrue(refused.getString("message"), refused.getString("message").contains("через Android: установка из этого источника не разрешена"))
        assertEquals(UpdateState.FAILED, h.app.updateState.current.state)

        // With the permission granted, the second attempt can use PackageInstaller.
        shadowOf(pm).setCanRequestPackageInstalls(true)
        val r = update()
        assertTrue(r.toString(), r.getBoolean("ok"))
        assertTrue(r.getString("message").contains("служба NovaStar недоступна, подтвердите «Установить»"))
        // Robolectric's PackageInstaller completes the committed session and sends its result.
        h.pumpUntil { h.app.updateState.current.state == UpdateState.DONE }
        // One session after two attempts: the refused attempt left none.
        assertEquals(1, pm.packageInstaller.allSessions.size)
        assertEquals("0.20.0", h.app.updateState.current.version)
    }

    @Test
    fun badVersionOrWrongSha256IsRefusedWithTheReason() {
        useController(box.terminalPort)
        val version = update("version" to "0.20")
        assertFalse(version.getBoolean("ok"))
        // "0.20" has only two parts, so it does not match a.b.c.
        assertEquals("args.version неверная (нужно a.b.c)", version.getString("message"))
        assertEquals("обновление для tvplayer-android, а это brirenix-novastar", update("product" to "tvplayer-android").getString("message"))

        // 64 hex digits make a well-formed hash that is not the APK's, so the refusal comes from
        // the comparison and not from the argument check.
        val sha = update("sha256" to "ab".repeat(32))
        assertFalse(sha.getBoolean("ok"))
        assertTrue(sha.getString("message"), sha.getString("message").startsWith("sha256 не совпадает"))
        assertEquals(UpdateState.FAILED, h.app.updateState.current.state)
        // None of the refused updates reached the controller.
        assertTrue(box.installed.isEmpty())
    }
}
