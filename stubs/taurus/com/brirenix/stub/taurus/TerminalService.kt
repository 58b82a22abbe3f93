// Stand-in for the Taurus LED controller box: its HTTPS terminal service (16674), with a
// self-signed certificate made at start. POST /api/v1/login {sn, password, clientName} -> {token};
// with "Authorization: Bearer <token>": /api/v1/device/reboot, /api/v1/app/restart,
// /api/v1/app/install {path, flag} (the APK must be a readable file). Refusals are non-2xx with
// {"error": …}.
package com.brirenix.stub.taurus

import java.io.File
import java.net.InetAddress
import java.util.UUID
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONObject

/**
 * Handles requests one at a time under a lock on the token set; a login matching the box's sn and
 * password adds a random token that later calls must send, and accepted calls bump the box's
 * reboot or restart counts or record install paths.
 */
class TerminalService(port: Int, private val box: TaurusBox) : AutoCloseable {
    private val server = MockWebServer()
    private val tokens = HashSet<String>()
    val port: Int get() = server.port

    init {
        val cert = HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(tokens) { handle(request) }
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
    }

    private fun handle(request: RecordedRequest): MockResponse {
        val body = request.body.readUtf8().let { if (it.isBlank()) JSONObject() else JSONObject(it) }
        if (request.method != "POST") return json(405, JSONObject().put("error", "use POST"))
        if (request.path == "/api/v1/login") {
            if (body.optString("sn") != box.sn || body.optString("password") != box.password) {
                return json(401, JSONObject().put("error", "wrong sn or password"))
            }
            return json(200, JSONObject().put("token", UUID.randomUUID().toString().also { tokens += it }))
        }
        if (request.getHeader("Authorization")?.removePrefix("Bearer ") !in tokens) return json(401, JSONObject().put("error", "login first"))
        when (request.path) {
            "/api/v1/device/reboot" -> box.reboots++
            "/api/v1/app/restart" -> box.appRestarts++
            "/api/v1/app/install" -> body.getString("path").let {
                if (!File(it).canRead()) return json(400, JSONObject().put("error", "cannot read $it"))
                box.installed += it
            }
            else -> return json(404, JSONObject().put("error", "unknown ${request.path}"))
        }
        return json(200, JSONObject())
    }

    private fun json(code: Int, body: JSONObject) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString())

    override fun close() = server.shutdown()
}
