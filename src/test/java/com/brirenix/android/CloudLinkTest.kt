/*
 * Covers pairing and the cloud link from both ends. The tests check the local /api/pair call and
 * the hello and status the stub receives. They also check the status text on screen, a server-side
 * close with code 4401, a refused code and unpairing. A last test checks how the agent's error
 * list handles repeats and long entries.
 */
package com.brirenix.android

import android.widget.TextView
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
import stubs.cloud.CloudStub

@RunWith(RobolectricTestRunner::class)
class CloudLinkTest {
    private val cloud = CloudStub(Files.createTempDirectory("cloud").toFile()).start()
    private val h = AppHarness()

    @After
    fun stop() {
        h.close()
        cloud.shutdown()
    }

    private fun pair(): JSONObject {
        val code = cloud.pairing.newPairCode("Экран 1")
        val (status, body) = h.call("POST", "/api/pair", """{"code":"$code","server_url":"${cloud.baseUrl}"}""")
        // The response body is the failure message, so a refused pairing shows the server's reply.
        assertEquals(body, 200, status)
        return JSONObject(body)
    }

    @Test
    fun pairsThenHoldsTheLinkUntilTheServerUnpairs() {
        assertEquals("Экран 1", pair().getString("name"))
        val hello = cloud.link.inbox.awaitHello(10_000)!!
        assertEquals(h.app.deviceId, hello.getString("device_id"))
        assertNotNull(cloud.link.inbox.awaitStatus(10_000))
        val text = h.activity.get().findViewById<TextView>(R.id.statusText)
        h.pumpUntil { text.text.contains("подключено — Экран 1") }

        // After a close with code 4401, the app must drop its pairing and show that the token was
        // refused.
        assertTrue(cloud.link.close(4401, "revoked"))
        h.pumpUntil { !h.app.agent.isPaired && text.text.contains("токен отклонён") }
    }

    @Test
    fun wrongCodeIsRefusedAndUnpairForgetsTheServer() {
        // The stub never issued this code, so the answer is 400 with error invalid_code.
        val (status, body) = h.call("POST", "/api/pair", """{"code":"AAAA-BBBB","server_url":"${cloud.baseUrl}"}""")
        assertEquals(400, status)
        assertEquals("invalid_code", JSONObject(body).getString("error"))
        pair()
        cloud.link.awaitConnected(10_000)
        // Once paired, unpairing needs the PIN.
        assertEquals(200, h.call("POST", "/api/unpair", "{}", pin = h.app.pin.pin()).first)
        assertFalse(h.app.agent.isPaired)
        h.pumpUntil { !cloud.link.connected }
    }

    @Test
    fun aLongFailureAddedTwiceIsListedOnceAsTheNewest() {
        // 80 × 5 characters = 400, more than the 300 kept per entry.
        val long = "сбой ".repeat(80)
        h.app.agent.errors.add(long)
        h.app.agent.errors.add("другой сбой")
        h.app.agent.errors.add(long)
        val recent = h.app.agent.errors.recent()
        // Both adds of the long entry count once, cut to 300 characters. The repeat moves it to
        // the end, after "другой сбой".
        assertEquals(1, recent.count { it == long.take(300) })
        assertEquals(long.take(300), recent.last())
    }
}
