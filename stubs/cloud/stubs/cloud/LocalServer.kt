// Stand-in for the local server app (served on 8790 under /cloud): its health answer and same-device provider calls.
package stubs.cloud

import java.security.SecureRandom
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

/**
 * What the device's LocalServerPort reads from a local server, under the base path:
 *  - `GET /api/local/health` → `{local: true, name, setup_done, local_version}`;
 *  - `GET /api/local/provider/info` → `{setup_code}` until the first setup is done, then `{}`;
 *  - `POST /api/local/provider/pair` (body: the request map as a JSON object) →
 *    `{pair_code, server_url}` with a fresh code usable once at `/api/device/pair`, or
 *    `{error: "setup_required", message}` before the first setup.
 * The first setup is done by [completeSetup] with the setup code (as the panel would).
 * Discovery on UDP is [LocalDiscovery].
 */
class LocalServer(
    private val pairing: Pairing,
    /** Base URL given as `server_url`. */
    private val baseUrl: () -> String,
    val name: String,
    setupDone: Boolean,
) {
    @Volatile var setupDone: Boolean = setupDone
        private set

    /** Six digits that complete the first setup. */
    val setupCode: String = "%06d".format(SecureRandom().nextInt(1_000_000))

    /** Marks the first setup done when [code] is the setup code. */
    fun completeSetup(code: String): Boolean {
        if (code.trim() == setupCode) setupDone = true
        return setupDone
    }

    /** GET /api/local/health. */
    fun health(): MockResponse = Http.json(200, JSONObject().put("local", true).put("name", name)
        .put("setup_done", setupDone).put("local_version", LOCAL_VERSION))

    /** GET /api/local/provider/info. */
    fun info(): MockResponse =
        Http.json(200, if (setupDone) JSONObject() else JSONObject().put("setup_code", setupCode))

    /** POST /api/local/provider/pair. */
    fun pair(request: RecordedRequest): MockResponse {
        Http.jsonBody(request) ?: return Http.error(400, "bad_request")
        if (!setupDone) {
            return Http.json(200, JSONObject().put("error", "setup_required")
                .put("message", "Сервер ещё не настроен"))
        }
        return Http.json(200, JSONObject().put("pair_code", pairing.newPairCode()).put("server_url", baseUrl()))
    }

    companion object {
        const val LOCAL_VERSION = "stub-1"
    }
}
