// Stand-in for the cloud server: the device WebSocket (<base>/api/device/ws) and the operator's actions on it.
package stubs.cloud

import okhttp3.WebSocket
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

/**
 * The device link: upgrades `GET /api/device/ws` for a live bearer token (401 otherwise) and lets
 * the operator reach the device that connected last. What the device sends lands in [inbox].
 */
class DeviceLink(
    private val pairing: Pairing,
    /** Version sent in `welcome` and `content_update`. */
    private val manifestVersion: () -> Int,
    /** `status_interval_sec` of the next `welcome`. */
    private val statusIntervalSec: Int = 30,
    /** `screenshot_max_bytes` of the next `welcome`. */
    private val screenshotMaxBytes: Int = 2_097_152,
) {
    val inbox = DeviceInbox()
    private val signal = Signal()
    private var socket: WebSocket? = null
    private var device: PairedDevice? = null
    private var commandCount = 0

    /** Answers the upgrade request. */
    fun upgrade(request: RecordedRequest): MockResponse {
        val paired = pairing.deviceFor(Http.bearer(request)) ?: return Http.error(401, "unauthorized")
        return MockResponse().withWebSocketUpgrade(DeviceSocket(paired, this))
    }

    /** True while a device socket is open. */
    val connected: Boolean get() = signal.read { socket != null }

    /** Waits until a device socket is open. */
    fun awaitConnected(timeoutMs: Long): Boolean = signal.await(timeoutMs) { socket } != null

    /**
     * Sends `{type: command, id, command, args}` to the device; returns the id, or null when no
     * device is connected. Ids are `c1`, `c2`… unless [id] is given (e.g. to resend one).
     */
    fun sendCommand(command: String, args: Map<String, Any?> = emptyMap(), id: String? = null): String? {
        val (ws, cid) = signal.update { socket to (id ?: "c${++commandCount}") }
        val frame = JSONObject().put("type", "command").put("id", cid).put("command", command)
            .put("args", JSONObject(args))
        return cid.takeIf { ws?.send(frame.toString()) == true }
    }

    /** Sends `content_update` with the current manifest version; returns it, or null when not connected. */
    fun contentUpdate(): Int? {
        val version = manifestVersion()
        val frame = JSONObject().put("type", "content_update").put("version", version)
        return version.takeIf { signal.read { socket }?.send(frame.toString()) == true }
    }

    /** Closes the device socket with [code]; 4401 also revokes the device's token. */
    fun close(code: Int, reason: String = ""): Boolean {
        val (ws, paired) = signal.update { (socket to device).also { socket = null; device = null } }
        if (ws == null) return false
        if (code == 4401) paired?.let { pairing.revoke(it.token) }
        return ws.close(code, reason)
    }

    internal fun welcome(paired: PairedDevice): JSONObject = JSONObject().put("type", "welcome")
        .put("server_time", System.currentTimeMillis() / 1000.0)
        .put("server_version", "cloud-stub 1")
        .put("device", JSONObject().put("id", paired.id).put("name", paired.name))
        .put("manifest_version", manifestVersion())
        .put("status_interval_sec", statusIntervalSec)
        .put("screenshot_max_bytes", screenshotMaxBytes)

    internal fun opened(ws: WebSocket, paired: PairedDevice) = signal.update { socket = ws; device = paired }

    internal fun closed(ws: WebSocket) = signal.update { if (socket === ws) { socket = null; device = null } }
}
