// Stand-in for the cloud server's operator panel: HTTP endpoints under <base>/operator for the process mode.
package stubs.cloud

import java.util.Base64
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

/**
 * The operator's side over HTTP (no auth; loopback only):
 *  - `POST /operator/pair_code {code, name?}` → `{code}` (no code: a fresh one);
 *  - `POST /operator/command {command, args?, id?}` → `{id}`, 409 `not_connected`;
 *  - `POST /operator/content_update` → `{version}`, 409 `not_connected`;
 *  - `POST /operator/close {code, reason?}` → `{closed}` (4401 also revokes the token);
 *  - `POST /operator/setup {setup_code}` → `{setup_done}` (local server's first setup);
 *  - `GET /operator/status` (last status, 404 before any), `/operator/results` (by command id),
 *    `/operator/logs`, `/operator/play_logs` (entries), `/operator/screenshots` (without `data`,
 *    with `bytes`), `/operator/uploads` (metadata).
 */
class OperatorRoutes(
    private val pairing: Pairing,
    private val link: DeviceLink,
    private val uploads: Uploads,
    private val local: LocalServer,
) {
    /** Answers `<method> /operator/<name>`. */
    fun dispatch(name: String, request: RecordedRequest): MockResponse {
        val inbox = link.inbox
        if (request.method == "GET") return when (name) {
            "status" -> inbox.lastStatus()?.let { Http.json(200, it) } ?: Http.error(404, "no_status")
            "results" -> Http.json(200, JSONObject(inbox.results()))
            "logs" -> Http.json(200, JSONArray(inbox.logs()))
            "play_logs" -> Http.json(200, JSONArray(inbox.playLogEntries()))
            "screenshots" -> Http.json(200, JSONArray(inbox.screenshots().map(::screenshotMeta)))
            "uploads" -> Http.json(200, JSONArray(uploads.uploads().map {
                JSONObject().put("media_id", it.mediaId).put("sha256", it.sha256).put("size", it.size)
                    .put("file_name", it.fileName)
            }))
            else -> Http.error(404, "not_found")
        }
        val body = Http.jsonBody(request) ?: JSONObject()
        return when (name) {
            "pair_code" -> {
                val code = body.optString("code").ifEmpty { null }
                val given = code?.also { pairing.addPairCode(it, body.optString("name").ifEmpty { null }) }
                    ?: pairing.newPairCode(body.optString("name").ifEmpty { null })
                Http.json(200, JSONObject().put("code", given))
            }
            "command" -> {
                val args = body.optJSONObject("args")?.let(::toMap).orEmpty()
                link.sendCommand(body.optString("command"), args, body.optString("id").ifEmpty { null })
                    ?.let { Http.json(200, JSONObject().put("id", it)) } ?: Http.error(409, "not_connected")
            }
            "content_update" -> link.contentUpdate()
                ?.let { Http.json(200, JSONObject().put("version", it)) } ?: Http.error(409, "not_connected")
            "close" -> Http.json(200, JSONObject().put("closed",
                link.close(body.optInt("code", 1000), body.optString("reason"))))
            "setup" -> Http.json(200, JSONObject().put("setup_done", local.completeSetup(body.optString("setup_code"))))
            else -> Http.error(404, "not_found")
        }
    }

    private fun screenshotMeta(s: JSONObject): JSONObject = JSONObject(s.toString()).apply {
        put("bytes", Base64.getMimeDecoder().decode(optString("data")).size)
        remove("data")
    }

    private fun toMap(o: JSONObject): Map<String, Any?> = o.keys().asSequence().associateWith { o.opt(it) }
}
