/*
 * Maps local HTTP requests for the device to backend calls and returns JSON or HTML responses with
 * status codes. handle normalizes the method and path and lets an optional gateway answer first.
 * It then dispatches on the exact path: read routes accept GET or HEAD, and changing routes go
 * through post, withPin or withPinJson. Those helpers require POST, parse the body as a JSON
 * object and check the PIN before running the route's block. post skips the PIN while the backend
 * reports the device unpaired, but withPin always asks for it. Edition flags hide some routes, and
 * any exception thrown while routing becomes a 500 response.
 */
package com.brirenix.android.local

import com.brirenix.android.cloud.BrightnessMode
import com.brirenix.android.cloud.PairResult
import com.brirenix.android.cloud.PitchMap
import com.brirenix.android.cloud.PowerOffMode
import com.brirenix.android.cloud.Protocol
import com.brirenix.android.cloud.RotationResolver
import com.brirenix.android.cloud.ViewRect
import com.brirenix.android.core.Edition
import com.brirenix.android.core.Json
import com.brirenix.android.core.StatusJson
import com.brirenix.android.gateway.Gateway

import org.json.JSONException
import org.json.JSONObject

/**
 * Локальный HTTP API устройства.
 *
 * Непривязанное устройство принимает изменяющие запросы без PIN, привязанное — только с PIN
 * (поле `pin` в теле или заголовок `x-local-pin`).
 *
 * Запросы принимает [handle].
 */
class LocalApi(
    private val backend: LocalBackend,
    private val pin: LocalPin,
    private val gateway: Gateway? = null,
    private val edition: Edition = Edition.LED,
) {
    /**
     * Every route result and every failure comes back as an ApiResponse whose body is built by
     * Json.encode, StatusJson.error or SetupPage.
     */
    fun handle(method: String, uri: String, body: String? = null, headers: Map<String, String> = emptyMap(), remoteIp: String = ""): ApiResponse {
        // The method is uppercased so that "post" or "Get" match the same branches as "POST" and
        // "GET".
        val m = method.uppercase()
        // The query string and trailing slashes are dropped, so "/api/status/?x=1" routes as
        // "/api/status". A bare "/" trims to "" and is restored to "/".
        val path = uri.substringBefore('?').trimEnd('/').ifEmpty { "/" }
        // Шлюз может ответить сам; иначе запрос идёт в собственные маршруты.
        gateway?.handle(m, path, body, headers, remoteIp)?.let { return it }
        // The try covers every route and backend call below it, but not the gateway call above.
        return try {
            when (path) {
                "/api/ping" -> get(m) { ApiResponse(200, backend.pingJson()) }
                "/api/status" -> get(m) { ApiResponse(200, backend.statusJson()) }
                "/api/cloud" -> get(m) { ApiResponse(200, Json.encode(backend.cloudInfo())) }
                "/api/local_server" -> get(m) { ApiResponse(200, Json.encode(backend.localServerInfo())) }
                "/api/device_owner" -> when (m) {
                    "GET", "HEAD" -> ApiResponse(200, Json.encode(backend.ownerInfo()))
                    else -> withPinJson(m, body, headers) {
                        // Returns null when the key is absent or JSON null. Otherwise optBoolean
                        // applies, so a value such as 1 or "yes" reads as false, while "true" as a
                        // string reads as true.
                        fun opt(o: JSONObject, key: String): Boolean? =
                            if (o.has(key) && !o.isNull(key)) o.optBoolean(key) else null
                        val kiosk = opt(it, "kiosk")
                        val launcher = opt(it, "launcher")
                        // At least one flag is needed. For {"kiosk": true}, launcher stays null
                        // and is passed to setOwnerOptions as null. This POST goes through
                        // withPinJson, so a PIN is required even on an unpaired device.
                        if (kiosk == null && launcher == null) error(400, "bad_request", "Укажите kiosk и/или launcher: true или false")
                        else ok(linkedMapOf("ok" to true, "device_owner" to backend.setOwnerOptions(kiosk, launcher)))
                    }
                }
                "/api/unpair" -> post(m, body, headers) {
                    // post lets an unpaired device run this without a PIN; once paired, a correct
                    // PIN is needed.
                    backend.unpair()
                    ok(linkedMapOf("ok" to true))
                }
                "/api/home" -> when {
                    // Только для TV-редакции.
                    !edition.tvOverlay -> error(404, "not_found", "Unknown endpoint: /api/home")
                    // Reads need no PIN. This route has no early 404, so the edition check above
                    // must stay first.
                    m == "GET" || m == "HEAD" -> ApiResponse(200, Json.encode(backend.homeInfo()))
                    m == "POST" -> post(m, body, headers) {
                        // The key must be present. A non-boolean value such as "yes" still passes
                        // this check and optBoolean reads it as false, which turns the setting
                        // off.
                        if (!it.has("enabled")) error(400, "bad_request", "Укажите enabled: true или false")
                        else if (backend.setHomeEnabled(it.optBoolean("enabled", false))) ok(linkedMapOf("ok" to true, "home" to backend.homeInfo()))
                        else error(500, "not_saved", "Не удалось изменить настройку")
                    }
                    else -> error(405, "method_not_allowed", "Use POST")
                }
                "/api/display" -> when (m) {
                    "GET", "HEAD" -> ApiResponse(200, Json.encode(backend.displayInfo()))
                    "POST" -> post(m, body, headers) { display(it) }
                    else -> error(405, "method_not_allowed", "Use POST")
                }
                "/api/rotation" -> when (m) {
                    "GET", "HEAD" -> ApiResponse(200, Json.encode(backend.rotationInfo()))
                    "POST" -> post(m, body, headers) { rotation(it) }
                    else -> error(405, "method_not_allowed", "Use POST")
                }
                "/api/viewport" -> when (m) {
                    "GET", "HEAD" -> ApiResponse(200, Json.encode(backend.viewportInfo()))
                    "POST" -> post(m, body, headers) { viewport(it) }
                    else -> error(405, "method_not_allowed", "Use POST")
                }
                "/api/local_server/setup_code" -> withPin(m, body, headers) {
                    // withPin passes no body to the block, so the body is parsed only to read
                    // "pin". The PIN is required whether or not the device is paired.
                    val code = backend.localSetupCode()
                    if (code == null) error(404, "not_found", "Нет ненастроенного сервера LED Cloud Local на этом устройстве")
                    else ok(linkedMapOf("ok" to true, "setup_code" to code))
                }
                // Привязка к локальному серверу: not_found → 404, прочие ошибки → 409.
                "/api/local_server/pair" -> post(m, body, headers) {
                    // pairLocal reads nothing from the request; the body matters only for the PIN
                    // check inside post.
                    when (val r = backend.pairLocal()) {
                        is PairResult.Ok -> ok(linkedMapOf("ok" to true, "name" to r.name, "device_id" to r.deviceId))
                        is PairResult.Failed -> error(if (r.error == "not_found") 404 else 409, r.error, r.message)
                    }
                }
                "/api/pair" -> post(m, body, headers) { pair(it) }
                "/api/cloud/server" -> post(m, body, headers) {
                    // Surrounding spaces are trimmed. An empty URL and a URL that setServerUrl
                    // rejects both give the same 400.
                    val url = it.optString("server_url", "").trim()
                    if (url.isEmpty() || !backend.setServerUrl(url)) error(400, "bad_server_url", "Неверный адрес сервера")
                    else ok(linkedMapOf("ok" to true))
                }
                "/api/pitch_map", "/api/controller/password" ->
                    if (!edition.controllerFeatures) error(404, "not_found", "Unknown endpoint: $path")
                    else ledOnly(m, path, body, headers)

                "/", "/setup", "/index.html" -> if (m == "GET" || m == "HEAD")
                    // HEAD gets the same rendered body as GET, because handle strips nothing for
                    // HEAD.
                    ApiResponse(200, SetupPage.render(backend.setupInfo()), "text/html; charset=utf-8")
                else error(405, "method_not_allowed", "Use GET")

                else -> error(404, "not_found", "Unknown endpoint: $path")
            }
        } catch (e: Exception) {
            // The message has the form "ClassName: text". A null exception message still leaves
            // the ": " separator.
            error(500, "internal", e.javaClass.simpleName + ": " + (e.message ?: ""))
        }
    }

    // ── Поворот картинки: авто (reset / rotation null) или принудительный ──

    private fun rotation(o: JSONObject): ApiResponse {
        // An explicit {"rotation": null} or a true "reset" clears the forced rotation and returns
        // to automatic; a missing key does not.
        if (o.optBoolean("reset", false) || (o.has("rotation") && o.isNull("rotation"))) {
            if (!backend.setLocalRotation(null)) return error(500, "not_saved", "Настройка не сохранена")
            return ok(linkedMapOf("ok" to true, "rotation" to backend.rotationInfo()))
        }
        // Пустая строка считается отсутствием значения.
        val deg = RotationResolver.parse(o.opt("rotation").let { if (it is String && it.trim().isEmpty()) null else it })
            ?: return error(400, "bad_rotation", "Поворот: 0, 90, 180 или 270 градусов")
        // The value parsed by RotationResolver is saved. The response then reports rotationInfo
        // read fresh from the backend, not the request value.
        if (!backend.setLocalRotation(deg)) return error(500, "not_saved", "Настройка не сохранена")
        return ok(linkedMapOf("ok" to true, "rotation" to backend.rotationInfo()))
    }

    // ── Яркость и режим выключенного экрана ──

    @Throws(InterruptedException::class)
    private fun display(o: JSONObject): ApiResponse {
        // Значение поля, если оно задано и не пустое.
        fun raw(key: String): Any? {
            // Absent keys, JSON null and values whose text is blank all count as unset. The number
            // 0 prints as "0", so it is kept.
            if (!o.has(key) || o.isNull(key)) return null
            val value = o.opt(key)
            return if (value.toString().isBlank()) null else value
        }
        // The return inside let leaves display itself. An unparseable mode therefore ends the
        // request with 400 before any setting is applied.
        val brightness = raw("brightness_mode")?.let { BrightnessMode.parse(it) ?: return error(400, "bad_brightness_mode", "Режим яркости: window или system") }
        val powerOff = raw("power_off_mode")?.let { PowerOffMode.parse(it) ?: return error(400, "bad_power_off_mode", "Экран выкл.: black, dim или sleep") }
        // open_permission alone is enough to pass the check below, even without either mode.
        val openPermission = o.optBoolean("open_permission", false)
        if (brightness == null && powerOff == null && !openPermission)
            return error(400, "bad_request", "Укажите brightness_mode, power_off_mode или open_permission")
        val err = backend.setDisplay(brightness, powerOff, openPermission)
        // A non-null err is a 500 only when no permission screen was requested. With
        // open_permission, the text goes back in "message" with status 200.
        if (err != null && !openPermission) return error(500, "not_saved", err)
        // On full success "message" is null, and "display" carries the state read back from the
        // backend.
        return ok(linkedMapOf("ok" to true, "message" to err, "display" to backend.displayInfo()))
    }

    // ── Функции контроллера: карта pitch_map и пароль веб-пульта ──

    private fun ledOnly(m: String, path: String, body: String?, headers: Map<String, String>): ApiResponse =
        when (path) {
            "/api/pitch_map" -> when (m) {
                "GET", "HEAD" -> ApiResponse(200, Json.encode(backend.pitchMapInfo()))
                else -> post(m, body, headers) { pitchMap(it) }
            }
            "/api/controller/password" -> post(m, body, headers) {
                // Явный null в поле — пустой пароль (optString вернул бы строку "null").
                val password = if (it.isNull("password")) "" else it.optString("password", "")
                // The limit counts UTF-16 chars: 64 is accepted and 65 is rejected.
                if (password.length > 64) error(400, "bad_password", "Слишком длинный пароль")
                else if (backend.setControllerPassword(password.ifEmpty { null }))
                    // An empty or null password is saved as null, and "default": true in the reply
                    // reports exactly that case.
                    ok(linkedMapOf("ok" to true, "default" to password.isEmpty()))
                else error(500, "not_saved", "Пароль не сохранён")
            }
            else -> error(404, "not_found", "Unknown endpoint: $path")
        }

    // ── Зона отображения: {x,y,width,height} в пикселях окна, reset = вся площадь ──

    private fun viewport(o: JSONObject): ApiResponse {
        // reset is checked first, so any x, y, width or height sent with it are ignored.
        if (o.optBoolean("reset", false)) {
            if (!backend.setLocalViewport(null)) return error(500, "not_saved", "Область не сохранена")
            return ok(linkedMapOf("ok" to true, "viewport" to backend.viewportInfo()))
        }
        // Разбор и проверка границ — в ViewRect.fromMap.
        val map = Protocol.toMap(o)
        val errs = ArrayList<String>()
        // A null from fromMap means the rectangle failed parsing or bounds checks. The reply uses
        // one fixed message for every such case.
        val vp = ViewRect.fromMap(map, errs)
            ?: return error(400, "bad_viewport", "Укажите X, Y ≥ 0 и Ширину, Высоту > 0 (целые числа, пиксели окна)")
        if (!backend.setLocalViewport(vp)) return error(500, "not_saved", "Область не сохранена")
        return ok(linkedMapOf("ok" to true, "viewport" to backend.viewportInfo()))
    }

    // ── Карта pitch_map: сброс или JSON из поля json / pitch_map ──

    private fun pitchMap(o: JSONObject): ApiResponse {
        // reset wins over any content. When both are given, "json" (a string) takes priority over
        // "pitch_map" (any JSON, serialized with toString).
        val reset = o.optBoolean("reset", false)
        val raw = if (reset) null else when {
            o.has("json") && !o.isNull("json") -> o.optString("json", "").trim().ifEmpty { null }
            o.has("pitch_map") && !o.isNull("pitch_map") -> o.opt("pitch_map").toString()
            else -> null
        }
        // Missing content, a blank "json" string or the literal "null" clears the map just like
        // reset, e.g. {} or {"json":"null"}.
        if (raw == null || raw == "null") {
            if (!backend.setLocalPitchMap(null)) return error(500, "not_saved", "Настройка не сохранена")
            return ok(linkedMapOf("ok" to true, "pitch_map" to backend.pitchMapInfo()))
        }
        val errs = ArrayList<String>()
        val map = PitchMap.fromJson(raw, errs)
        if (map == null) {
            // Parser errors are joined with "; ", and an empty list is reported as "пусто".
            val msg = errs.joinToString("; ")
            return error(400, "bad_pitch_map", "Неверный pitch_map: " + if (msg.isEmpty()) "пусто" else msg)
        }
        if (!backend.setLocalPitchMap(map)) return error(500, "not_saved", "Настройка не сохранена")
        return ok(linkedMapOf("ok" to true, "pitch_map" to backend.pitchMapInfo()))
    }

    // ── Сопряжение с сервером по коду ────────────────────

    private fun pair(o: JSONObject): ApiResponse {
        // The code is trimmed, and a blank code is rejected before the backend is called.
        val code = o.optString("code", "").trim()
        if (code.isEmpty()) return error(400, "bad_request", "Введите код сопряжения")
        // A blank server_url becomes null before it reaches backend.pair.
        val serverUrl = o.optString("server_url", "").trim().ifEmpty { null }
        return when (val r = backend.pair(serverUrl, code)) {
            is PairResult.Ok -> ok(linkedMapOf("ok" to true, "name" to r.name, "device_id" to r.deviceId))
            is PairResult.Failed -> error(
                when {
                    // Order matters: Failed(error="server", httpCode=429) maps to 429 because this
                    // branch is checked first. "network" and "server" map to 502, and every other
                    // error maps to 400.
                    r.error == "too_many_attempts" || r.httpCode == 429 -> 429
                    r.error == "network" || r.error == "server" -> 502
                    else -> 400
                },
                r.error, r.message,
            )
        }
    }

    // ── Хелперы ──────────────────────────────────────────────────────────────────

    private inline fun get(m: String, block: () -> ApiResponse): ApiResponse =
        if (m == "GET" || m == "HEAD") block() else error(405, "method_not_allowed", "Use GET")

    /** Изменяющий запрос: непривязанное устройство — без PIN, привязанное — с PIN. */
    private inline fun post(m: String, body: String?, headers: Map<String, String>, block: (JSONObject) -> ApiResponse): ApiResponse {
        // The steps run in order: method check, then JSON parse, then pairing check. Malformed
        // JSON therefore gets 400 even on an unpaired device, and an empty or blank body parses as
        // {}.
        if (m != "POST") return error(405, "method_not_allowed", "Use POST")
        val o = try {
            if (body.isNullOrBlank()) JSONObject() else JSONObject(body)
        } catch (e: JSONException) {
            return error(400, "bad_json", "Тело запроса должно быть JSON")
        }
        if (!backend.isPaired()) return block(o)
        // A non-blank "pin" in the body wins. The header is read only when the body PIN is empty,
        // is passed untrimmed, and its lookup uses the exact key "x-local-pin".
        return when (val c = pin.check(o.optString("pin", "").trim().ifEmpty { headers["x-local-pin"] })) {
            PinCheck.Ok -> block(o)
            PinCheck.Missing -> error(401, "pin_required", "Введите PIN с экрана устройства")
            is PinCheck.Wrong -> error(401, "wrong_pin", "Неверный PIN (осталось попыток: ${c.attemptsLeft})")
            is PinCheck.Locked -> error(429, "pin_locked", "Слишком много неверных PIN, подождите ${c.retryAfterSec} с")
        }
    }

    /** Как [withPin], но передаёт в [block] разобранное тело запроса. */
    private inline fun withPinJson(
        m: String, body: String?, headers: Map<String, String>,
        block: (JSONObject) -> ApiResponse,
    ): ApiResponse {
        // The body is parsed here to give block its JSONObject, and withPin parses the same text
        // again to read the PIN.
        if (m != "POST") return error(405, "method_not_allowed", "Use POST")
        val o = try {
            if (body.isNullOrBlank()) JSONObject() else JSONObject(body)
        } catch (e: JSONException) {
            return error(400, "bad_json", "Тело запроса должно быть JSON")
        }
        // withPin repeats the method check and the parse, which always succeed here because both
        // were already passed above.
        return withPin(m, body, headers) { block(o) }
    }

    /** PIN обязателен независимо от привязки: `pin` в теле или заголовок `x-local-pin`. */
    private inline fun withPin(m: String, body: String?, headers: Map<String, String>, block: () -> ApiResponse): ApiResponse {
        // Unlike post, this does not consult isPaired, so an unpaired device also needs a PIN.
        if (m != "POST") return error(405, "method_not_allowed", "Use POST")
        val o = try {
            if (body.isNullOrBlank()) JSONObject() else JSONObject(body)
        } catch (e: JSONException) {
            return error(400, "bad_json", "Тело запроса должно быть JSON")
        }
        // The same lookup as in post: the trimmed body "pin" first, then the header. Wrong and
        // Locked carry the attempt count and wait time shown in the message.
        return when (val c = pin.check(o.optString("pin", "").trim().ifEmpty { headers["x-local-pin"] })) {
            PinCheck.Ok -> block()
            PinCheck.Missing -> error(401, "pin_required", "Введите PIN с экрана устройства")
            is PinCheck.Wrong -> error(401, "wrong_pin", "Неверный PIN (осталось попыток: ${c.attemptsLeft})")
            is PinCheck.Locked -> error(429, "pin_locked", "Слишком много неверных PIN, подождите ${c.retryAfterSec} с")
        }
    }

    /**
     * Always status 200; null values in the map are passed to Json.encode unchanged.
     */
    private fun ok(map: Map<String, Any?>) = ApiResponse(200, Json.encode(map))

    /**
     * Being a member, this error is chosen over Kotlin's top-level error() inside the class, so
     * calls here build a response instead of throwing.
     */
    private fun error(status: Int, code: String, message: String) =
        ApiResponse(status, StatusJson.error(code, message))

}
