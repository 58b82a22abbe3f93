/*
 * Runs the controller jobs of ControllerBridge end to end against a TaurusBox and a MockWebServer.
 * The server hands out card files by media id and answers uploads with media_id 42. Each test
 * builds its own bridge through bridge(), which shares one connector, one in-memory settings store
 * and the temp folder. It also gets the box's terminal port, ContentSync-based fetcher and
 * uploader, and an FTP port nothing listens on. Tests call the bridge directly or through
 * BridgeCommandHandler, ControllerBrightness, BridgeReboot and Gateway, then check result maps and
 * the box's fields. stop() releases the box, server and folder after each test.
 */
package com.brirenix.android.controller

import com.brirenix.android.BrireNixApp
import com.brirenix.android.cloud.ContentCache
import com.brirenix.android.cloud.ContentSync
import com.brirenix.android.cloud.ControllerBrightness
import com.brirenix.android.cloud.ServerMessage
import com.brirenix.android.core.InMemoryKeyValueStore
import com.brirenix.android.gateway.BridgeGatewayBackend
import com.brirenix.android.gateway.Gateway
import com.brirenix.android.gateway.GatewayAuth
import com.brirenix.android.gateway.OpQueue
import com.brirenix.android.local.LocalPin
import com.brirenix.stub.taurus.TaurusBox
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The controller jobs through ControllerBridge and its adapters, against the taurus stand-in. */
@RunWith(RobolectricTestRunner::class)
class ControllerJobsTest {
    /**
     * JUnit makes a new instance per test, so every field here is fresh for each test and is
     * released in stop().
     */
    private val box = TaurusBox(0, 0, 0, 0)
    private val cloud = MockWebServer()
    /**
     * Holds the content cache, sync state and the bridge's work files.
     */
    private val root: File = Files.createTempDirectory("ctl").toFile()
    private val store = InMemoryKeyValueStore()
    /**
     * ServerSocket(0) takes a free port and use closes it at once, leaving a port with no
     * listener; it serves as the FTP port and as a discovery port where nothing answers.
     */
    private val closedPort = ServerSocket(0).use { it.localPort }
    /**
     * Served as media 1: a buildRccb container with one entry under PARAM_BASE.
     */
    private val rcfg = CardReadback.buildRccb(listOf(CardReadback.PARAM_BASE to ByteArray(512) { 3 }))
    /**
     * Served as media 2: a zip whose Config.xml names one FileInfo entry, fpga.bin, which is
     * packed alongside it.
     */
    private val firmware = zip(
        "Config.xml" to ("<DataPackage><DeviceTypes>Scanner</DeviceTypes><ModuleID>${0x4508}</ModuleID><Type>A5s</Type>" +
            "<Version>4.6.2</Version><FileInfo><FileLabel>FPGA</FileLabel><FileName>fpga.bin</FileName></FileInfo></DataPackage>"),
        "fpga.bin" to "fpga",
    )
    /**
     * Both the dispatcher and fileArgs read this map, so the sha256 a job is given matches the
     * bytes it downloads.
     */
    private val files = mapOf(1 to rcfg, 2 to firmware)

    init {
        cloud.dispatcher = object : Dispatcher() {
            // The upload path always gets media_id 42; any other path uses its last segment as the
            // media id, so /api/device/media/2 serves the firmware zip.
            override fun dispatch(request: RecordedRequest): MockResponse = when (val p = request.path!!) {
                "/api/device/upload" -> MockResponse().setBody("""{"media_id":42}""")
                else -> MockResponse().setBody(Buffer().write(files.getValue(p.substringAfterLast('/').toInt())))
            }
        }
        // Started in init so cloud.url and hostName are usable when bridge() and fileArgs run.
        cloud.start()
    }

    @After
    fun stop() {
        box.close()
        cloud.shutdown()
        root.deleteRecursively()
    }

    /**
     * The stream is returned from also only after use has closed the ZipOutputStream, so the
     * central directory is written before toByteArray reads the bytes.
     */
    private fun zip(vararg entries: Pair<String, String>): ByteArray = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { z -> entries.forEach { (n, t) -> z.putNextEntry(ZipEntry(n)); z.write(t.toByteArray()) } }
    }.toByteArray()

    /**
     * Shared by every bridge of a test instance.
     */
    private val connector = LocalTaurusConnector(discoveryPort = box.discoveryPort, registerPort = box.registerPort, retryPauseMs = 10)

    /**
     * A test can pass its own fetcher to hold a job open; otherwise files come from the server
     * through ContentSync.
     */
    private fun bridge(fetcher: CardFileFetcher? = null): ControllerBridge {
        val sync = ContentSync(OkHttpClient(), ContentCache(File(root, "cache")), File(root, "state"), { "t" }, { cloud.hostName })
        return ControllerBridge(
            connector, ControllerSettings(store), TaurusRebootTerminal(box.terminalPort),
            fetcher ?: ContentSyncCardFetcher(sync), ContentSyncCardUploader(sync), ftpPort = closedPort, workDir = root,
        )
    }

    /**
     * confirm is set because unconfirmed writes are refused with CONFIRM_REQUIRED.
     */
    private fun fileArgs(id: Int) = mapOf(
        "media_id" to id, "url" to cloud.url("/api/device/media/$id").toString(),
        "sha256" to CardFiles.hex("SHA-256", files.getValue(id)), "confirm" to true,
    )

    /**
     * The "cards" entry of a result, cast to one map per card.
     */
    @Suppress("UNCHECKED_CAST")
    private fun rows(o: ControllerOutcome) = o.data!!["cards"] as List<Map<String, Any?>>

    @Test
    fun cloudReadDetectsLogsInAndReportsTheState() {
        // Goes through the cloud command path with command id c1, not through the bridge directly.
        val r = BridgeCommandHandler(bridge()).execute(ServerMessage.Command("c1", "controller_read", emptyMap(), null))
        assertTrue(r.message, r.ok)
        assertEquals(box.sn, r.data!!["sn"])
        // 80.0, 256x64 and the two cards below are the values the box starts with.
        assertEquals(80.0, r.data!!["brightness"])
        assertEquals(mapOf("width" to 256, "height" to 64), r.data!!["screen"])
        // Wraps the handler's data in a ControllerOutcome only to reuse rows().
        val cards = rows(ControllerOutcome(true, "", r.data))
        assertEquals(listOf(1 to 0, 1 to 1), cards.map { it["port"] to it["index"] })
        assertEquals(listOf(128, 64, 32, 16), listOf("width", "height", "module_width", "module_height").map { cards[1][it] })
    }

    @Test
    fun controllerBrightnessIsWrittenAndReadBack() {
        val brightness = ControllerBrightness(BridgeBrightnessPort(bridge()))
        // The first set reports the value written and the value read back.
        assertEquals(ControllerBrightness.Result.Written(35, 35.0), brightness.set(35, scheduled = false))
        assertEquals(35, box.brightness)
        // Setting the same value again gives Unchanged, even when scheduled.
        assertEquals(ControllerBrightness.Result.Unchanged(35), brightness.set(35, scheduled = true))
    }

    @Test
    fun topologyIsWrittenOnceAndReadBack() {
        val b = bridge()
        // Two 128x64 cards on port 0, the second stacked below the first at y = 64.
        val places = listOf(CardPlace(0, 0, 0, 0, 128, 64), CardPlace(0, 1, 0, 64, 128, 64))
        val args = mapOf("confirm" to true, "topology" to mapOf("cards" to places.map { it.toMap() }))
        val written = b.execute("controller_write_topology", args, null)
        assertTrue(written.message, written.ok)
        assertEquals(true, written.data!!["changed"])
        // The box keeps the written config as JSON; each scanInfos entry holds one card's
        // geometry.
        val scans = JSONObject(box.screenConfig).getJSONArray("screenAttributes").getJSONObject(0).getJSONArray("scanInfos")
        val geometry = (0 until scans.length()).map { i ->
            scans.getJSONObject(i).let { s -> listOf("portIndex", "connectIndex", "x", "y", "width", "height").map(s::getInt) }
        }
        assertEquals(listOf(listOf(0, 0, 0, 0, 128, 64), listOf(0, 1, 0, 64, 128, 64)), geometry)
        // Writing the same topology again reports changed = false.
        assertEquals(false, b.execute("controller_write_topology", args, null).data!!["changed"])
    }

    @Test
    fun cardConfigReadFallsBackToTheParamTableAndUploadsIt() {
        val args = mapOf("targets" to listOf(mapOf("port" to 1, "index" to 1)), "upload_url" to cloud.url("/api/device/upload").toString())
        // "r1" is passed as the job id.
        val o = bridge().execute("controller_read_card_config", args, "r1")
        assertTrue(o.message, o.ok)
        val row = rows(o).single()
        // The full read goes over FTP to closedPort and fails, so the row keeps that error and
        // falls back to the parameter table.
        assertTrue(row["full_error"].toString(), row["full_error"].toString().startsWith("FTP: "))
        // 42 is the dispatcher's fixed answer to the upload.
        assertEquals(listOf(CardReadback.CONTENT_PARAMS, 128, 64, 42), listOf("content", "width", "height", "media_id").map { row[it] })
        // No other request reaches the server in this test, so the first one recorded is the
        // upload; its body is parsed back and compared with the box's stored params.
        val uploaded = CardReadback.parseRccb(cloud.takeRequest().body.readByteArray()).single()
        assertTrue(uploaded.data.contentEquals(box.card(0, 1)!!.params))
    }

    @Test
    fun cardWritesStopAtTheFtpUploadBeforeAnyWrite() = TaurusBox().use {
        // The bridge as the app builds it: the box on the controller's own ports, files in the app's folder.
        val b = BrireNixApp.of(RuntimeEnvironment.getApplication()).bridge!!
        // Media 1 feeds the rcfg job and media 2 the firmware job.
        for ((op, id) in listOf("controller_apply_rcfg" to 1, "controller_update_card_firmware" to 2)) {
            val o = b.execute(op, fileArgs(id), "job-$id")
            // Each job fails at the FTP step and reports not_started.
            assertTrue(o.message, !o.ok && o.message.startsWith("FTP: "))
            assertEquals(true, o.data!!["not_started"])
        }
        // With a wrong hash the refusal names media 1 instead of FTP, so the download check runs
        // before the FTP step.
        assertEquals("media 1: sha256 не совпала", b.execute("controller_apply_rcfg", fileArgs(1) + ("sha256" to "0".repeat(64)), null).message)
    }

    @Test
    fun rebootGoesThroughTheTerminalServiceWhenFired() {
        val reboot = BridgeReboot(bridge())
        assertTrue(reboot.available())
        // prepare() alone does not reboot; only fire() reaches the terminal service, exactly once.
        val prepared = reboot.prepare()
        assertNull(prepared.error)
        assertEquals(0, box.reboots)
        prepared.fire()
        assertEquals(1, box.reboots)
    }

    @Test
    fun gatewayPairsRunsAConfirmedJobAndRevokes() {
        val pin = LocalPin(store)
        // Backend reports device id "dev-1"; auth and the PIN share the test's store.
        val gw = Gateway(BridgeGatewayBackend(bridge(), { "dev-1" }), GatewayAuth(store, pin), OpQueue())
        fun call(method: String, path: String, body: String? = null, token: String? = null): Pair<Int, Map<String, Any?>> {
            val r = gw.handle(method, "/api/gw/$path", body, token?.let { mapOf("authorization" to "Bearer $it") } ?: emptyMap(), "10.0.0.5")!!
            return r.status to JsonValues.map(JsonValues.parse(r.body))
        }
        val controllers = JsonValues.list(call("GET", "info").second["controllers"])
        assertEquals(box.sn, JsonValues.map(controllers.single())["sn"])
        // Pairing with the current PIN yields the token used for the ops below.
        val token = call("POST", "pair_pin", """{"pin":"${pin.pin()}","caller":"desk"}""").second["token"] as String
        val unconfirmed = call("POST", "op", """{"op":"controller_set_brightness","args":{"value":20}}""", token)
        // Without confirm the gateway answers 400 with confirm_required.
        assertEquals(400 to "confirm_required", unconfirmed.first to unconfirmed.second["error"])
        val accepted = call("POST", "op", """{"op":"controller_set_brightness","args":{"value":20,"confirm":true,"async":true}}""", token)
        // With confirm and async the op is queued: 202 and a job_id.
        assertEquals(202, accepted.first)
        var job: Map<String, Any?>
        val end = System.currentTimeMillis() + 10_000
        // Polls every 20 ms for up to 10 s until the job result carries "ok".
        do {
            assertTrue("job not done in 10 s", System.currentTimeMillis() < end)
            Thread.sleep(20)
            job = call("GET", "job/${accepted.second["job_id"]}", token = token).second
        } while (job["ok"] == null)
        assertEquals(true to 20, job["ok"] to box.brightness)
        // Revoking all with the PIN removes the single token issued above.
        assertEquals(1, call("POST", "revoke", """{"pin":"${pin.pin()}","all":true}""").second["revoked"])
        // The revoked token now gets 401.
        assertEquals(401, call("GET", "job/${accepted.second["job_id"]}", token = token).first)
    }

    @Test
    fun refusalsUseTheControllerTexts() {
        val b = bridge()
        // A wrong stored password gives WRONG_PASSWORD.
        store.putString(ControllerSettings.KEY, "wrong")
        assertEquals(ControllerTexts.WRONG_PASSWORD, b.execute("controller_read", emptyMap(), null).message)
        store.putString(ControllerSettings.KEY, "")
        box.heldByOther = true
        // With the box held elsewhere, reads are refused as BUSY.
        assertEquals(ControllerTexts.BUSY, b.execute("controller_read", emptyMap(), null).message)
        // The box is still held, yet the answer is CONFIRM_REQUIRED, so confirmation is checked
        // before connecting.
        assertEquals(ControllerTexts.CONFIRM_REQUIRED, b.execute("controller_set_brightness", mapOf("value" to 5), null).message)
        // Discovery goes to closedPort, so no controller is found.
        val none = ControllerBridge(LocalTaurusConnector(discoveryPort = closedPort), ControllerSettings(store))
        assertEquals(ControllerTexts.NOT_FOUND, none.execute("controller_read", emptyMap(), null).message)
        // None of the refused calls changed the brightness.
        assertEquals(80, box.brightness)
    }

    @Test
    fun aSecondOperationWhileOneRunsIsRefused() {
        val entered = CountDownLatch(1)
        val release = CountDownLatch(1)
        val slow = object : CardFileFetcher {
            // Signals that the job has reached the download, then blocks until released, returning
            // a refusal text.
            override fun fetch(mediaId: Long, url: String?, sha256: String, size: Long?, dest: File): String? {
                entered.countDown()
                release.await(10, TimeUnit.SECONDS)
                return "media $mediaId: отменено"
            }
        }
        val b = bridge(slow)
        val first = thread { b.execute("controller_apply_rcfg", fileArgs(1), null) }
        // Waits until the first job is inside fetch, so it holds the bridge.
        assertTrue(entered.await(10, TimeUnit.SECONDS))
        // A second operation during that window is refused as BUSY_OPERATION.
        assertEquals(ControllerTexts.BUSY_OPERATION, b.execute("controller_read", emptyMap(), null).message)
        // Releasing the fetch lets the first job end; the thread must finish within 10 s.
        release.countDown()
        first.join(10_000)
        assertFalse(first.isAlive)
    }
}
