/*
 * Exchanges a user-typed pairing code for a device token by POSTing the code, device id and model
 * as JSON to the server's pair URL and turning the reply into a PairResult. The code format is
 * checked locally by normalizeCode before any request, and the server address is normalized by
 * CloudSettings. Failures before the request or during transport are reported with HTTP code 0.
 * Error replies are mapped to user text by messageFor.
 */
package com.brirenix.android.cloud

import com.brirenix.android.core.Json

import java.io.IOException

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONException
import org.json.JSONObject

/** Обменивает 8-символьный код сопряжения на токен устройства. */
class PairingClient(private val http: OkHttpClient) {

    /**
     * Runs the call synchronously via execute, so it blocks the calling thread until the server
     * replies or an IOException is thrown.
     */
    fun pair(serverUrl: String, rawCode: String, deviceId: String, model: String): PairResult {
        val code = normalizeCode(rawCode)
            ?: return PairResult.Failed(0, "bad_code_format",
                "Код должен состоять из 8 букв/цифр, например K7QF-29MX")
        val base = CloudSettings.normalizeServerUrl(serverUrl)
            ?: return PairResult.Failed(0, "bad_request", "Неверный адрес сервера")
        val body = Json.encode(linkedMapOf("code" to code, "device_id" to deviceId, "model" to model))
        val req = Request.Builder()
            .url(CloudSettings.pairUrlFor(base))
            .post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        return try {
            // use closes the response even when parsing throws.
            http.newCall(req).execute().use { resp ->
                val raw = resp.body?.string()
                // An empty or non-JSON body becomes null instead of throwing, so a 200 without
                // JSON still yields a "server" failure.
                val json = try { JSONObject(raw ?: "") } catch (e: JSONException) { null }
                if (resp.code == 200) {
                    val token = json?.optStringOrNull("token")
                    if (json == null || token == null) {
                        PairResult.Failed(resp.code, "server", "Сервер не вернул токен")
                    } else PairResult.Ok(
                        token = token,
                        deviceId = json.optStringOrNull("device_id"),
                        name = json.optStringOrNull("name"),
                        wsUrl = json.optStringOrNull("ws_url"),
                        manifestUrl = json.optStringOrNull("manifest_url"),
                    )
                } else {
                    // A missing "error" field falls back to "server", which messageFor turns into
                    // the generic HTTP message.
                    val err = json?.optStringOrNull("error") ?: "server"
                    PairResult.Failed(resp.code, err, messageFor(err, resp.code))
                }
            }
        } catch (e: IOException) {
            PairResult.Failed(0, "network",
                "Нет связи с сервером: ${e.javaClass.simpleName}: ${e.message}")
        }
    }

    companion object {
        /** Нормализует код к виду "XXXX-XXXX" или null, если формат не подошёл (без сетевого запроса). */
        fun normalizeCode(raw: String): String? {
            // For example, " k7qf-29mx " becomes "K7QF29MX" here and "K7QF-29MX" after the split
            // below.
            val clean = raw.uppercase().filter { it != '-' && !it.isWhitespace() }
            // Exactly eight characters from A–Z or 0–9 must remain, so non-Latin letters and wrong
            // lengths return null.
            if (!CODE.matches(clean)) return null
            return "${clean.substring(0, 4)}-${clean.substring(4)}"
        }

        private val CODE = Regex("^[A-Z0-9]{8}$")

        fun messageFor(error: String, httpCode: Int): String = when (error) {
            "too_many_attempts" -> "Слишком много попыток, подождите 15 минут"
            "invalid_code" -> "Неверный или просроченный код сопряжения"
            "bad_request" -> "Сервер отклонил запрос (bad_request)"
            else -> "Ошибка сервера (HTTP $httpCode)"
        }
    }
}
