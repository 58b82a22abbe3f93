// Stand-in for the cloud server (and the local server app on 8790): reply and request helpers.
package stubs.cloud

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONException
import org.json.JSONObject

/** Small helpers shared by the stand-in's routes. */
object Http {
    /** A reply with [body] (a JSONObject or JSONArray) as JSON. */
    fun json(code: Int, body: Any): MockResponse = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8")
        .setBody(body.toString())

    /** `{"error": error}` with status [code]. */
    fun error(code: Int, error: String): MockResponse = json(code, JSONObject().put("error", error))

    /** A reply carrying raw [data]. */
    fun bytes(code: Int, data: ByteArray, type: String = "application/octet-stream"): MockResponse =
        MockResponse().setResponseCode(code).setHeader("Content-Type", type)
            .setBody(Buffer().write(data))

    /** The request body as a JSON object; null when it is not one. */
    fun jsonBody(request: RecordedRequest): JSONObject? =
        try { JSONObject(request.body.readUtf8()) } catch (e: JSONException) { null }

    /** The token of an `Authorization: Bearer <token>` header. */
    fun bearer(request: RecordedRequest): String? =
        request.getHeader("Authorization")?.takeIf { it.startsWith("Bearer ") }?.substring(7)?.trim()
}
