/*
 * Checks the app as it comes up on a fresh start: the status screen, the local HTTP server on
 * 8780, the PIN rule for changes before and after pairing, and the UDP discovery reply on 8782.
 * JUnit makes a new instance for each test, so each test builds its own AppHarness as a field
 * before its body runs, and closes it afterwards.
 */
package com.brirenix.android

import android.widget.TextView
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val h = AppHarness()

    @After
    fun stop() = h.close()

    @Test
    fun startsWithStatusScreenAndServesTheSetupPage() {
        val status = h.activity.get().findViewById<TextView>(R.id.statusText).text.toString()
        // The status text doubles as the failure message, so a failing run shows what the screen
        // said.
        assertTrue(status, status.contains("нет сопряжения") && status.contains(":8780") && status.contains("PIN ${h.app.pin.pin()}"))
        val (code, page) = h.call("GET", "/")
        assertEquals(200, code)
        assertTrue(page.contains("настройка"))
        // A HEAD request must give 200 and an empty body.
        assertEquals(200 to "", h.call("HEAD", "/api/status"))
        assertEquals(h.app.deviceId, JSONObject(h.call("GET", "/api/ping").second).getString("device_id"))
    }

    @Test
    fun pinIsNeededForChangesOnlyOncePaired() {
        // Not yet paired, a change goes through with no PIN at all.
        assertEquals(200, h.call("POST", "/api/rotation", """{"rotation":90}""").first)
        // The pairing is saved straight into settings, to port 1 on loopback, so the PIN rule
        // applies without a live server.
        h.app.settings.savePairing("http://127.0.0.1:1", com.brirenix.android.cloud.PairResult.Ok("t", "d", "n", null, null))
        assertEquals(401, h.call("POST", "/api/rotation", """{"rotation":180}""").first)
        // A wrong PIN is refused just as a missing one is.
        assertEquals(401, h.call("POST", "/api/rotation", """{"rotation":180}""", pin = "000000x").first)
        assertEquals(200, h.call("POST", "/api/rotation", """{"rotation":180}""", pin = h.app.pin.pin()).first)
        // 180 here can only come from the request that carried the right PIN.
        assertEquals(180, h.app.rotation.getOverride())
    }

    @Test
    fun gatewayAnswersDiscoveryOnTheLan() {
        DatagramSocket().use { s ->
            s.soTimeout = 5_000
            // 6 is the probe's byte length; the reply from 8782 must name the HTTP port.
            s.send(DatagramPacket("LEDGW?".toByteArray(), 6, InetAddress.getLoopbackAddress(), 8782))
            val p = DatagramPacket(ByteArray(1024), 1024)
            // Waits at most the 5000 ms set above; no reply throws SocketTimeoutException and
            // fails the test.
            s.receive(p)
            assertEquals(8780, JSONObject(String(p.data, 0, p.length)).getInt("port"))
        }
    }
}
