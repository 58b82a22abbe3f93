// Stand-in for the cloud server: the server side of one device WebSocket (<base>/api/device/ws).
package stubs.cloud

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONException
import org.json.JSONObject

/**
 * Answers one paired [device]'s frames: `hello` → `welcome`, each `ping` → one `pong` (in order),
 * `time_sync` → `time_sync` with the server clock, `play_log` → `play_log_ack`.
 * Every frame goes to the [link]'s inbox; bad JSON and frames without a type are dropped.
 */
class DeviceSocket(private val device: PairedDevice, private val link: DeviceLink) : WebSocketListener() {

    override fun onOpen(webSocket: WebSocket, response: Response) = link.opened(webSocket, device)

    override fun onMessage(webSocket: WebSocket, text: String) {
        val frame = try { JSONObject(text) } catch (e: JSONException) { return }
        if (frame.optString("type").isEmpty()) return
        link.inbox.add(frame)
        val reply = when (frame.optString("type")) {
            "hello" -> link.welcome(device)
            "ping" -> JSONObject().put("type", "pong")
            "time_sync" -> JSONObject().put("type", "time_sync").put("t0", frame.opt("t0"))
                .put("server_ms", System.currentTimeMillis())
            "play_log" -> JSONObject().put("type", "play_log_ack").put("seq", frame.optLong("seq"))
            else -> null
        }
        reply?.let { webSocket.send(it.toString()) }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        webSocket.close(1000, null)
        link.closed(webSocket)
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = link.closed(webSocket)

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = link.closed(webSocket)
}
