package com.brirenix.android.controller

import com.brirenix.android.core.Json
import java.io.IOException
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * HTTPS-клиент терминальной службы контроллера (порт [PORT]); сертификат не проверяется.
 *
 * Все вызовы — `POST` с JSON-телом, ответ — JSON-объект; токен входа идёт заголовком
 * `Authorization: Bearer <token>`:
 * - `/api/v1/login` `{sn, password, clientName}` → `{token}`;
 * - `/api/v1/device/reboot` `{}`;
 * - `/api/v1/app/restart` `{}`;
 * - `/api/v1/app/install` `{path, flag}`.
 *
 * Ответ не 2xx — отказ, его текст в поле `error`. Любой сбой — [TaurusException]; сетевой сбой
 * несёт исходный IOException в `cause`.
 */
class TaurusTerminalApi(
    private val baseUrl: String,
    private val http: OkHttpClient,
) {
    /** Вход по серийному номеру и паролю контроллера; возвращает токен. */
    fun login(sn: String, password: String, clientName: String): String =
        call("/api/v1/login", null, linkedMapOf("sn" to sn, "password" to password, "clientName" to clientName))["token"]
            ?.toString()?.takeIf { it.isNotEmpty() }
            ?: throw TaurusException("служба контроллера не выдала токен")

    /** Перезагрузка контроллера. */
    fun reboot(token: String) {
        call("/api/v1/device/reboot", token, emptyMap<String, Any?>())
    }

    /** Перезапуск приложения вывода на контроллере. */
    fun restartApp(token: String) {
        call("/api/v1/app/restart", token, emptyMap<String, Any?>())
    }

    /** Тихая установка APK по абсолютному пути [path] на устройстве. */
    fun installApp(token: String, path: String, flag: Boolean) {
        call("/api/v1/app/install", token, linkedMapOf("path" to path, "flag" to flag))
    }

    private fun call(path: String, token: String?, body: Map<String, Any?>): Map<String, Any?> {
        val req = Request.Builder().url(baseUrl + path)
            .post(Json.encode(body).toRequestBody("application/json".toMediaType()))
        if (token != null) req.header("Authorization", "Bearer $token")
        val (code, text) = try {
            http.newCall(req.build()).execute().use { it.code to it.body!!.string() }
        } catch (e: IOException) {
            throw TaurusException("служба контроллера недоступна ($baseUrl): ${e.message ?: e.javaClass.simpleName}", e)
        }
        val reply = runCatching { JsonValues.parse(text) as? Map<*, *> }.getOrNull()
        if (code !in 200..299) throw TaurusException("служба контроллера: HTTP $code ${reply?.get("error") ?: ""}".trim())
        return JsonValues.map(reply ?: throw TaurusException("служба контроллера вернула не JSON: ${text.take(80)}"))
    }

    companion object {
        const val PORT = 16674

        /** Клиент, принимающий любой сертификат и любое имя хоста. */
        fun trustAllClient(timeoutMs: Int): OkHttpClient {
            val tm = object : X509TrustManager {
                override fun checkClientTrusted(c: Array<out X509Certificate>?, a: String?) {}
                override fun checkServerTrusted(c: Array<out X509Certificate>?, a: String?) {}
                override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
            }
            val ctx = SSLContext.getInstance("TLS").apply { init(null, arrayOf(tm), SecureRandom()) }
            return OkHttpClient.Builder()
                .sslSocketFactory(ctx.socketFactory, tm)
                .hostnameVerifier { _, _ -> true }
                .connectTimeout(timeoutMs.toLong(), TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMs.toLong(), TimeUnit.MILLISECONDS)
                .build()
        }

        /**
         * Вход на службу: сначала 127.0.0.1, затем [hosts], каждый адрес один раз; к следующему
         * адресу — только при сетевой ошибке. Первый успех — (api, token), иначе последняя ошибка.
         */
        fun loginLocal(
            sn: String,
            password: String,
            hosts: List<String>,
            clientName: String,
            port: Int = PORT,
        ): Pair<TaurusTerminalApi, String> {
            val http = trustAllClient(30_000)
            var last: TaurusException? = null
            for (host in (listOf("127.0.0.1") + hosts).distinct()) {
                val ip = if (host.contains(':')) "[$host]" else host
                val api = TaurusTerminalApi("https://$ip:$port", http)
                try {
                    return api to api.login(sn, password, clientName)
                } catch (e: TaurusException) {
                    last = e
                    if (e.cause !is IOException) break
                }
            }
            throw last ?: TaurusException("нет адреса службы контроллера")
        }
    }
}
