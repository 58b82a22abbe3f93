package com.brirenix.android.cloud

import org.json.JSONObject

/**
 * Порт доступа к локальному серверу для [LocalServerLink]: логика автоподключения
 * не знает HTTP и discovery.
 *
 * `health(base)` — ответ health по базовому адресу сервера.
 * `discover()` — найденные в сети пары `(url, name)`.
 */
interface LocalServerPort {
    /**
     * Null means no health answer; LocalServerLink treats it the same as a thrown exception.
     */
    fun health(base: String): JSONObject?
    fun discover(): List<Pair<String, String>>
    /**
     * Null or missing keys are tolerated by the caller; setup_code is read from here.
     */
    fun providerInfo(): Map<String, Any>?
    fun providerPair(request: Map<String, String>): Map<String, Any>?
}
