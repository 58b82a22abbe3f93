/*
 * Implements the local-server port over HTTP and UDP. Health, provider info and provider pairing
 * are JSON requests sent through a copy of the given OkHttp client, and discover broadcasts one
 * datagram and then collects replies until the socket times out. All HTTP paths go through call,
 * which turns a non-success status or a body that is not a JSON object into null; provider results
 * are then flattened by plain. Health for the LOCAL_BASE address is sent to localBase instead, so
 * a different localBase changes where the device's own server is reached while callers keep
 * passing LOCAL_BASE.
 */
package com.brirenix.android.cloud

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject

/**
 * [LocalServerPort] по сети: health — `GET <base>/api/local/health`; вызовы провайдера
 * локального сервера этого устройства — `GET|POST <local>/api/local/provider/info|pair`;
 * discover — датаграмма `LEDCLOUD?` на [discoveryHost]:[discoveryPort], ответы — JSON
 * `{url, name}`, собираются [waitMs] мс.
 *
 * [localBase] — где на самом деле слушает сервер этого устройства ([LocalServerLink.LOCAL_BASE]).
 */
class HttpLocalServerPort(
    http: OkHttpClient,
    private val localBase: String = LocalServerLink.LOCAL_BASE,
    private val discoveryHost: String = "255.255.255.255",
    private val discoveryPort: Int = LocalServerLink.DISCOVERY_PORT,
    private val waitMs: Int = 1_500,
) : LocalServerPort {
    /**
     * newBuilder leaves the passed client unchanged; only this copy gets the 3-second limit on
     * each whole call.
     */
    private val http = http.newBuilder().callTimeout(3, TimeUnit.SECONDS).build()

    override fun health(base: String): JSONObject? =
        get((if (base == LocalServerLink.LOCAL_BASE) localBase else base) + "/api/local/health")

    override fun providerInfo(): Map<String, Any>? = get("$localBase/api/local/provider/info")?.let(::plain)

    override fun providerPair(request: Map<String, String>): Map<String, Any>? {
        val body = JSONObject(request).toString().toRequestBody("application/json; charset=utf-8".toMediaType())
        return call(Request.Builder().url("$localBase/api/local/provider/pair").post(body).build())?.let(::plain)
    }

    /**
     * soTimeout applies to each receive separately, so the wait restarts after every datagram, and
     * a steady stream of replies can keep collection going longer than waitMs in total.
     */
    override fun discover(): List<Pair<String, String>> = DatagramSocket().use { s ->
        s.broadcast = true
        s.soTimeout = waitMs
        val ask = DISCOVERY_REQUEST.toByteArray()
        s.send(DatagramPacket(ask, ask.size, InetAddress.getByName(discoveryHost), discoveryPort))
        val found = ArrayList<Pair<String, String>>()
        // One buffer is reused for every reply; only the first p.length bytes of each are decoded.
        val buf = ByteArray(2048)
        while (true) {
            val p = DatagramPacket(buf, buf.size)
            try { s.receive(p) } catch (_: SocketTimeoutException) { break }
            try {
                val o = JSONObject(String(p.data, 0, p.length, Charsets.UTF_8))
                // A reply without a non-blank url is dropped, and name may be empty; replies from
                // the same server are not merged.
                o.optString("url").takeIf { it.isNotBlank() }?.let { found += it to o.optString("name") }
            } catch (_: JSONException) {
                // Чужая датаграмма — пропускаем.
            }
        }
        found
    }

    private fun get(url: String): JSONObject? = call(Request.Builder().url(url).get().build())

    /**
     * use closes the response in every case; a missing body becomes an empty string, which fails
     * to parse and gives null.
     */
    private fun call(req: Request): JSONObject? = http.newCall(req).execute().use {
        if (!it.isSuccessful) null else try { JSONObject(it.body?.string().orEmpty()) } catch (_: JSONException) { null }
    }

    /**
     * Entries whose converted value is null are left out, and the key order from Protocol.toMap is
     * kept.
     */
    private fun plain(o: JSONObject): Map<String, Any> =
        LinkedHashMap<String, Any>().also { out -> Protocol.toMap(o).forEach { (k, v) -> if (v != null) out[k] = v } }

    companion object {
        /** Запрос обнаружения локального сервера. */
        const val DISCOVERY_REQUEST = "LEDCLOUD?"
    }
}
