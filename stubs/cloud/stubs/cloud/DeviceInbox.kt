// Stand-in for the cloud server: what the device sent over the WebSocket, kept for the operator.
package stubs.cloud

import org.json.JSONObject

/**
 * Frames the device sent, with blocking waits for tests. Results are kept once per command id
 * (the device resends them after a reconnect); play_log batches once per `seq`.
 */
class DeviceInbox {
    private val signal = Signal()
    private var hellos = 0
    private var hello: JSONObject? = null
    private var status: JSONObject? = null
    private val results = LinkedHashMap<String, JSONObject>()
    private val screenshots = ArrayList<JSONObject>()
    private val logs = ArrayList<JSONObject>()
    private val playLogs = sortedMapOf<Long, List<JSONObject>>()

    /** Keeps one frame; `ping` and `time_sync` are answered, not kept. */
    fun add(frame: JSONObject): Unit = signal.update {
        when (frame.optString("type")) {
            "hello" -> { hellos++; hello = frame }
            "status" -> status = frame
            "command_result" -> frame.optString("id").let { if (it !in results) results[it] = frame }
            "screenshot" -> screenshots.add(frame)
            "log" -> logs.add(frame)
            "play_log" -> frame.optJSONArray("entries")?.let { entries ->
                playLogs[frame.optLong("seq")] = (0 until entries.length()).mapNotNull { entries.optJSONObject(it) }
            }
        }
    }

    /** Waits until [count] `hello` frames have come in all; returns the last. */
    fun awaitHello(timeoutMs: Long, count: Int = 1): JSONObject? =
        signal.await(timeoutMs) { hello.takeIf { hellos >= count } }

    /** The last `status`, null before any. */
    fun lastStatus(): JSONObject? = signal.read { status }

    /** Waits until the last `status` passes [test]; returns it. */
    fun awaitStatus(timeoutMs: Long, test: (JSONObject) -> Boolean = { true }): JSONObject? =
        signal.await(timeoutMs) { status?.takeIf(test) }

    /** `command_result` frames by command id, first copy of each. */
    fun results(): Map<String, JSONObject> = signal.read { LinkedHashMap(results) }

    /** Waits for the `command_result` of command [id]. */
    fun awaitResult(id: String, timeoutMs: Long): JSONObject? = signal.await(timeoutMs) { results[id] }

    /** `screenshot` frames, base64 `data` included. */
    fun screenshots(): List<JSONObject> = signal.read { screenshots.toList() }

    /** `log` frames. */
    fun logs(): List<JSONObject> = signal.read { logs.toList() }

    /** Waits for a `log` frame that passes [test]. */
    fun awaitLog(timeoutMs: Long, test: (JSONObject) -> Boolean = { true }): JSONObject? =
        signal.await(timeoutMs) { logs.lastOrNull(test) }

    /** Play-log entries of all batches, in `seq` order. */
    fun playLogEntries(): List<JSONObject> = signal.read { playLogs.values.flatten() }

    /** Waits until at least [count] play-log entries have come in; returns them all. */
    fun awaitPlayLog(count: Int, timeoutMs: Long): List<JSONObject>? =
        signal.await(timeoutMs) { playLogs.values.flatten().takeIf { it.size >= count } }
}
