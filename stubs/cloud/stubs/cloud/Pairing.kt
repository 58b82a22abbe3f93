// Stand-in for the cloud server's pairing (POST <base>/api/device/pair) and its device tokens.
package stubs.cloud

import java.security.SecureRandom
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

/**
 * Pair codes the operator gives out and the tokens they were exchanged for.
 * A code is used up by one pairing; each pairing gets a fresh random token.
 * Codes match without case and without the `-` the device puts in the middle (`K7QF-29MX`).
 */
class Pairing {
    private val signal = Signal()
    private val codes = HashMap<String, String>()
    private val devices = LinkedHashMap<String, PairedDevice>()
    private val random = SecureRandom()
    private var screenCount = 0
    private var pairedCount = 0

    /** Makes [code] usable once; the device paired with it is called [name]. */
    fun addPairCode(code: String, name: String? = null) {
        signal.update { codes[clean(code)] = name ?: "Screen ${++screenCount}" }
    }

    /** A fresh random code in the device's `XXXX-XXXX` form, already added. */
    fun newPairCode(name: String? = null): String {
        val chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        val raw = (1..8).map { chars[random.nextInt(chars.length)] }.joinToString("")
        addPairCode(raw, name)
        return "${raw.take(4)}-${raw.drop(4)}"
    }

    /** The device a live [token] belongs to; null for unknown or revoked tokens. */
    fun deviceFor(token: String?): PairedDevice? = signal.read { token?.let { devices[it] } }

    /** Forgets [token]: its socket, manifest and media requests are refused from now on. */
    fun revoke(token: String) {
        signal.update { devices.remove(token) }
    }

    /** Answers POST /api/device/pair `{code, device_id, model}`. */
    fun pair(request: RecordedRequest): MockResponse {
        val code = Http.jsonBody(request)?.optString("code", "").orEmpty()
        if (code.isEmpty()) return Http.error(400, "bad_request")
        val device = signal.update {
            val name = codes.remove(clean(code)) ?: return@update null
            val token = ByteArray(24).also { random.nextBytes(it) }
                .joinToString("") { "%02x".format(it) }
            PairedDevice("d${++pairedCount}", name, token).also { devices[token] = it }
        } ?: return Http.error(404, "invalid_code")
        return Http.json(200, JSONObject().put("token", device.token)
            .put("device_id", device.id).put("name", device.name))
    }

    private fun clean(code: String) = code.uppercase().replace("-", "").trim()
}
